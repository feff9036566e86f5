package com.brimerex.base;

/**
 * Base of the request beans
 */
public abstract class BaseBean {
}
