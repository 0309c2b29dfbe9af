/*
 * Holds the shared lookup failure that the helpers throw when no row matches.
 */
package com.evbenia.meshenginelib.db.dao;

public abstract class BaseDaoHelper {
    public static class InvalidParamError extends RuntimeException {
        public InvalidParamError() {
        }

        public InvalidParamError(String s) {
            super(s);
        }

    }
}
