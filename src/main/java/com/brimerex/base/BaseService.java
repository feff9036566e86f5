/*
 * Base for the IM services: each subclass gets a logger named after its own simple class name, the
 * z_im data source, Redis cache and bus client injected by resource name, and one shared success
 * result.
 */
package com.brimerex.base;

import java.util.logging.Logger;

import javax.annotation.Resource;

import net.tccn.zhub.ZHubClient;

import org.redkale.service.AbstractService;
import org.redkale.service.RetResult;
import org.redkale.source.DataSource;

/**
 * Base of the IM services: logger, result helpers and the shared resources
 */
public abstract class BaseService extends AbstractService {

    public static final RetResult RET_SUCCESS = RetResult.success();

    protected final Logger logger = Logger.getLogger(this.getClass().getSimpleName());

    @Resource(name = "z_im")
    protected DataSource zimSource;

    @Resource(name = "redis")
    protected RedissionCacheSourcex redisCache;

    @Resource(name = "zhub")
    protected ZHubClient zhub;

    /**
     * Failures always carry retcode 1, with the text as retinfo.
     */
    protected RetResult retError(String info) {
        return RetResult.fail(1, info);
    }
}
