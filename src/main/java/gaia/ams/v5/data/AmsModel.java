/*
 * Contract shared by storage models; ensureAvailable is called once a model is built.
 */
package gaia.ams.v5.data;

public interface AmsModel {

    public void ensureAvailable();
}
