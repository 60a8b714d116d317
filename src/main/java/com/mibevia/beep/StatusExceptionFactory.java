package com.mibevia.beep;

import com.google.android.gms.common.api.Status;

/**
 * An factory for creating {@link Exception} objects from relevant {@link Status} instances.
 */
public interface StatusExceptionFactory {

    /**
     * Creates an exception representing the given status.
     *
     * @param status a {@link Status}.
     * @return the error representing the status {@link Status}.
     */
    Exception toException(Status status);
}
