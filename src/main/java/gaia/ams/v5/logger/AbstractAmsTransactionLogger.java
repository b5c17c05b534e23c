/*
 * Base for transaction loggers: init, start and stop do nothing unless a subclass overrides them,
 * and the MarioApi given to setApi is kept so subclasses can reach it through getApi.
 */
package gaia.ams.v5.logger;

import com.mario.api.MarioApi;
import com.nhb.common.data.PuObjectRO;

public abstract class AbstractAmsTransactionLogger implements AmsTransactionLogger {

    private MarioApi api;

    @Override
    public void init(PuObjectRO initParams) {
        // implement for child

    }

    @Override
    public void start() {
        // implement for child
    }

    @Override
    public void stop() {
        // implement for child
    }

    @Override
    public void setApi(MarioApi api) {
        this.api = api;
    }

    public MarioApi getApi() {
        return api;
    }
}
