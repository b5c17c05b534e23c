/*
 * Pending update to one asset: commit returns its closing balance, and rollback discards it.
 */
package gaia.ams.v5.transaction;

public interface AssetUpdateCommitter {

    long commit();

    void rollback();
}
