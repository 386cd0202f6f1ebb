/*
 * Immutable outcome of core initialization, a success flag plus a non-null message, with value
 * equality over both fields; the no-argument constructor means success with an empty message.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class InitResult {
    public final boolean success;
    public final String message;

    public InitResult(String message, boolean success) {
        Intrinsics.checkNotNullParameter(message, "message");
        this.success = success;
        this.message = message;
    }

    public InitResult() {
        this("", true);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof InitResult)) {
            return false;
        } else {
            InitResult that = (InitResult) other;
            if (this.success != that.success) {
                return false;
            } else {
                return Intrinsics.areEqual(this.message, that.message);
            }
        }
    }

    public int hashCode() {
        int result = Boolean.hashCode(this.success);
        // The flag hash is multiplied by 31 and the message hash added; for true and ok that is
        // 1231*31 + 3548 = 41709.
        result = result * 31 + this.message.hashCode();
        return result;
    }

    public String toString() {
        return "InitResult(success=" + this.success + ", message=" + this.message + ")";
    }
}
