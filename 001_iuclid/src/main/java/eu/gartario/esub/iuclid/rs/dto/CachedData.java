/*
 * Immutable pairing of a value with an OffsetDateTime; both are fixed at construction, are not
 * checked, and may be null.
 */
package eu.gartario.esub.iuclid.rs.dto;

import java.time.OffsetDateTime;

public class CachedData<T> {

    private final OffsetDateTime timestamp;
    private final T data;

    public CachedData(OffsetDateTime timestamp, T data) {
        this.timestamp = timestamp;
        this.data = data;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public T getData() {
        return data;
    }

}
