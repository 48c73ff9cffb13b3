// Stand-in for Google Play services' Api: an API that GoogleApiClient.Builder.addApi adds.
package com.google.android.gms.common.api

class Api internal constructor()
