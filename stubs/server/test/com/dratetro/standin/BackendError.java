// Stand-in helper of the stand-in servers (no real counterpart): a failed backend function, answered
// in the envelope's error form {"success": false, "errorCode": code, "error": message}.
package com.dratetro.standin;

final class BackendError extends RuntimeException {

    final int code;

    BackendError(int code, String message) {
        super(message);
        this.code = code;
    }
}
