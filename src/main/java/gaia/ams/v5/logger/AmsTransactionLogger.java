/*
 * Contract for sinks that record applied asset updates, with setApi, init, start and stop hooks
 * around the logTransactions calls.
 */
package gaia.ams.v5.logger;

import com.mario.api.MarioApi;
import com.nhb.common.data.PuObjectRO;

import gaia.ams.v5.transaction.AssetUpdateEntry;

import java.util.Arrays;
import java.util.List;

public interface AmsTransactionLogger {

    /**
     * Logger whose every method does nothing.
     */
    AmsTransactionLogger NO_LOG = new AmsTransactionLogger() {

        @Override
        public void setApi(MarioApi api) {
            // no-op
        }

        @Override
        public void logTransactions(List<AssetUpdateEntry> transactions) {
            // no-op
        }

        @Override
        public void init(PuObjectRO initParams) {
            // no-op
        }

        @Override
        public void start() {
            // no-op
        }

        @Override
        public void stop() {
            // no-op
        }
    };

    void setApi(MarioApi api);

    void init(PuObjectRO initParams);

    void start();

    void stop();

    /**
     * Wraps the array in a fixed-size list view and forwards it to the list overload, so a call
     * with no arguments passes an empty list.
     */
    default void logTransactions(AssetUpdateEntry... transactions) {
        logTransactions(Arrays.asList(transactions));
    }

    void logTransactions(List<AssetUpdateEntry> transactions);
}
