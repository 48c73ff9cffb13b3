/*
 * Callbacks through which results reach the screen: whether an event is new, contact lookup
 * outcomes, and success or failure of saving events, sending logs, and sending or resending mail.
 */
package com.dorteren.gift.secret.views

import com.dorteren.gift.secret.entities.PhoneContact

interface AddEventView {

    fun onEventLoad(isNewEvent: Boolean)

    fun handleOptionToolbar()

    fun onPersonDeleted()

    fun onContactsFound(contacts: List<PhoneContact>)

    fun onContactsError(error: String)

    fun onContactsNotFound()

    fun onEventLogFailure(e: Throwable)

    fun onEventLogSent()

    fun onEventAddedSuccess()

    fun onEventAddedFailure()

    fun onSentMail()

    fun onSentMailError(ex: Throwable)

    fun onResentMail()

    fun onResentToOneSuccess()

    fun onResentToOneFailed(e: Throwable)

}
