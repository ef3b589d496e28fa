/*
 * Callback for parse results: itemParsed receives each entity with its operations, handleError
 * receives failures with a code.
 */
package com.brivania.rwjsdk;

public interface Listener
{
    public abstract void itemParsed(Entity item, OAParser.oaAction act, OAParser.oaAction requestedOperation, boolean updateIntoDatabase) throws Exception;

    public abstract void handleError(String errorMessage, OAParser.oaAction sourceOperation, OAParser.oaAction requestedOperation, int errorCode);

}
