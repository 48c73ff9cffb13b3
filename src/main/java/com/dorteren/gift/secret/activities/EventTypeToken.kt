/*
 * Captures Event as a Gson TypeToken so Gson calls can be given that exact type.
 */
package com.dorteren.gift.secret.activities

import com.google.gson.reflect.TypeToken
import com.dorteren.gift.secret.entities.Event

internal class EventTypeToken : TypeToken<Event>()
