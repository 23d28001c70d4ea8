package com.iflytek.cloud;

/**
 * Stand-in for iFlytek's cloud speech SDK (vendor code that cannot be had here): told when an
 * engine has started. The app passes none.
 */
public interface InitListener {
}
