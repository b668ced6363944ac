/*
 * Empty marker type that the contracts' View interfaces extend.
 */
package com.elsatia.common;

public interface BaseView {
}
