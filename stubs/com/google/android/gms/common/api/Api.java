// Stand-in for Google Play services' Api: the token that names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
