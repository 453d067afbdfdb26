// Stands in for com.android.volley.toolbox.UnauthorizedException, which no Volley release holds:
// the cause VolleyErrorHandler looks for on an error that came without a network response.
package com.android.volley.toolbox;

public class UnauthorizedException extends Exception {
}
