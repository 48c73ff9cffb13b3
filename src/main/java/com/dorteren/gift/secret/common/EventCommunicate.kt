/*
 * Callback through which an Event and its View are handed to an implementer.
 */
package com.dorteren.gift.secret.common

import android.view.View

import com.dorteren.gift.secret.entities.Event

interface EventCommunicate {
    fun communicateEvent(event:Event, view: View)
}
