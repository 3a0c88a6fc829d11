// Stand-in for SAL's TransactionCallback: the work that ActiveObjects.executeInTransaction runs.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {

    T doInTransaction();
}
