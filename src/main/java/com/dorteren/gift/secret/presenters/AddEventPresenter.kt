/*
 * Presenter for one gift-exchange Event that an AddEventView shows and edits. requestEvent loads
 * the Event from Realm or creates a new one, and most other methods then dereference it with !!,
 * so that call must come first, with kView and kContext already set. The Event is stored through
 * DataHandler and the Realm save extensions, and Exchange.make reassigns its persons. It is sent
 * to the web API through Rx, with network work on a new thread and results sent to the view on the
 * main thread. It also builds SMS texts and loads phone contacts through an AsyncTask into the
 * shared contacts cache.
 */
package com.dorteren.gift.secret.presenters

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.SmsManager
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.api.ApiInterface
import com.dorteren.gift.secret.common.contacts
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Exchange
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.PhoneContact
import com.dorteren.gift.secret.entities.ResendEmail
import com.dorteren.gift.secret.views.AddEventView
import com.elravex.common.DorterenLogger
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.saveAll
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale

@Suppress("NAME_SHADOWING")
class AddEventPresenter : Presenter<AddEventView> {

  /**
   * No shown code assigns this property, so the analytics calls here use
   * FirebaseAnalytics.getInstance instead.
   */
  lateinit var firebaseAnalytics:FirebaseAnalytics
  override var kView: AddEventView? = null
  override var kContext: Context? = null
  /**
   * The single event that every method reads or changes; null until requestEvent runs.
   */
  var event: Event? = null

  /**
   * An id of -1 gives a fresh in-memory Event and tells the view it is new (true); any other id
   * takes the first Realm match on _id and reports false.
   */
  fun requestEvent(eventId: Int) {
    event = when (eventId) {
      -1 -> {
        Event()
      }
      else -> {
        Event().queryFirst { equalTo("_id", eventId) }
      }
    }
    when (eventId) {
      -1 -> {
        kView!!.onEventLoad(true)
      }
      else -> {
        kView!!.onEventLoad(false)
      }
    }
  }

  /**
   * Stores the id returned by DataHandler.addEvent back on the event, so later saves and API calls
   * carry it; an analytics failure is ignored after the view has been told of success.
   */
  fun addEvent() {
    Log.d("Adding-Event","true")
    event!!._id = DataHandler.addEvent(event!!)
    kView!!.onEventAddedSuccess()
    try {
      val bundle = Bundle()
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "EventCreated")
      FirebaseAnalytics.getInstance(kContext!!).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    } catch (e: Exception) {

    }
  }

  /**
   * The id is assigned before makeExchange, whose save() then persists the event and its
   * reassigned persons under that id.
   */
  fun addEventAndMakeExchange() {
    event!!._id = DataHandler.addEvent(event!!)
    makeExchangeAndSendMail()
    kView!!.handleOptionToolbar()
  }

  /**
   * Replaces the person list with the result of Exchange.make and marks the event as exchanged
   * before persisting both.
   */
  fun makeExchange() {
    event!!._persons = Exchange.make(event!!._persons!!)
    event!!._exchange = true
    save()
    try {
      val bundle = Bundle()
      bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Exchange")
      FirebaseAnalytics.getInstance(kContext!!).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    } catch (e: Exception) {

    }
  }

  /**
   * Persons are saved before the event that holds them; a null event does nothing, and a null
   * person list still saves the event.
   */
  fun save() {
    Log.d("Adding-Event","2")
    event?.let{
      it._persons?.let {
        it.saveAll()
      }
      it.save()
    }
  }

  fun saveEvent() {
    event?.let{
      it.save()
    }
  }

  fun savePersons() {
    event!!._persons!!.saveAll()
  }

  /**
   * Rebuilds each person's _gifts from the non-empty strings in _giftsR, so a wish list of
   * ["Book", ""] is sent as ["Book"].
   */
  fun sendMail(type: Int) {

    // set Gift List
    for (p in event!!._persons!!) {
      p._gifts = arrayListOf()
      for (giftR in p._giftsR!!) {
        if (giftR.string.isNotEmpty()) {
          if (p._gifts == null)
            p._gifts = arrayListOf()
          p._gifts!!.add(giftR.string)
        }
      }
    }
    // Negative prices are sent as 0.0, so -1.0 becomes 0.0.
    if (event!!._maxPrice < 0)
      event!!._maxPrice = 0.0

    if (event!!._minPrice < 0)
      event!!._minPrice = 0.0

    // The language and gift option flags are set before the mail request starts, so both are part
    // of the sent event.
    event!!._language = kContext!!.getString(R.string.language)
    event!!._giftOptions = true
    // The request runs asynchronously, so the JSON logged next is the event as sent, before any
    // result arrives.
    sendWebMail(type)
    DorterenLogger.logDebug(kContext, "Json", Gson().toJsonTree(event).toString())
  }

  /**
   * Type 0 marks a first send and reports onSentMail; any other value reports onResentMail.
   */
  private fun sendWebMail(type: Int) {
    ApiInterface.create(kContext!!)
        .sendExchange(event!!)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          if (type == 0)
            kView!!.onSentMail()
          else
            kView!!.onResentMail()
          try {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MailSent")
            FirebaseAnalytics.getInstance(kContext!!).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
            // This runs inside the try after the analytics call, so an analytics exception skips
            // the toolbar update on success.
            kView!!.handleOptionToolbar()
          } catch (e: Exception) {

          }
        }, { t ->
          if (type == 0)
            // After a failed first send the in-memory event is again marked as not exchanged;
            // nothing is saved here.
            event!!._exchange = false

          kView!!.onSentMailError(t)
          kView!!.handleOptionToolbar()
        })

  }

  fun makeExchangeAndSendMail() {
    makeExchange()
    sendMail(0)

  }

  fun deleteEvent(): Boolean = DataHandler.deleteEvent(event!!)

  /**
   * Only the event is saved after the removal; the person objects themselves are not saved again.
   */
  fun deletePerson(person: Person) {
    event!!._persons!!.remove(person)
    event!!.save()
    kView!!.onPersonDeleted()
  }

  /**
   * The shared contacts list acts as a cache: the first call queries the phone, later calls reuse
   * it, and an empty result makes the next call query again.
   */
  fun getContactList() {
    if (contacts.isEmpty()) {
      getContactsAsync(kContext!!, {
        contacts = it
        kView?.onContactsFound(it)
      }, {
        kView?.onContactsError(it)
      }).execute()
    } else
      kView?.onContactsFound(contacts)
  }

  /**
   * AsyncTask that reads contacts on a background thread and calls back on the main thread; it
   * holds the Context for its whole run.
   */
  @SuppressLint("StaticFieldLeak")
  class getContactsAsync
  (var kContext: Context, val onContactsFound: (List<PhoneContact>) -> Unit, val onError: (String) -> Unit) : AsyncTask<Void, Void, List<PhoneContact>>() {

    // Collects contacts for this task only; the presenter copies the result into the shared cache
    // in its callback.
    var contacts: MutableList<PhoneContact> = arrayListOf()
    var error: String? = null

    override fun doInBackground(vararg params: Void?): List<PhoneContact> {
      try {
        val cr = kContext.contentResolver
        val cur = cr?.query(ContactsContract.Contacts.CONTENT_URI, null,
            null, null, null)
        // A null cursor counts as zero rows, so nothing is read.
        if (cur?.count ?: 0 > 0) {
          while (cur != null && cur.moveToNext()) {
            val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
            val name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
            // Only contacts flagged as having a phone number are read further.
            if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
              // first e-mail address of the contact, if any
              var mail = ""
              val ce = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                  ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null)
              // The loop stops after the first row, so only one address is kept, or an empty
              // string if there is none.
              while (ce!!.moveToNext()) {
                mail = ce.getString(ce.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                break
              }
              ce.close()
              val pCur = cr.query(
                  ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", arrayOf(id), null)

              while (pCur!!.moveToNext()) {
                val phoneNo = pCur.getString(pCur.getColumnIndex(
                    ContactsContract.CommonDataKinds.Phone.NUMBER))
                Log.d("Contact", "Name: $name , PhoneNumber: $phoneNo , ID: $id, Mail: $mail")
                // Spaces are removed before the length check, so "555 1234" becomes "5551234" (7
                // characters) and is skipped. Each number that passes becomes its own entry under
                // the same contact id.
                if (phoneNo.replace(" ", "").length >= 10)
                  contacts.add(PhoneContact(id, name, phoneNo.replace(" ", ""), mail, false))
              }
              pCur.close()
            }
          }
        }
        cur?.close()
      } catch (e: Exception) {
        // On failure the error is kept for onPostExecute, which reports it on the main thread
        // instead of the contacts collected before the exception.
        error = e.message?:""
      }
      // The stable sort by name keeps a contact's numbers in insertion order, so distinctBy(id)
      // keeps the first accepted number of each contact.
      contacts.sortBy {
        it.name
      }
      return contacts.distinctBy {
        it.id
      }.toList()
    }


    override fun onPostExecute(result: List<PhoneContact>?) {
      super.onPostExecute(result)
      // An error wins over any result. A null exception message becomes "", so onError still runs.
      if (error != null) onError(error!!) else if (result != null) onContactsFound(result) else onContactsFound(arrayListOf())
    }
  }

  /**
   * The text is split into SMS parts and sent without sent or delivery intents; any exception is
   * dropped.
   */
  @SuppressLint("PrivateApi")
  private fun sendSms(phoneNumber: String?, message: String?) {
    try {
      val smsManager = SmsManager.getDefault()
      smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), null, null)
    } catch (e: Exception) {

    }
  }

  fun resendInfo(person: Person) {
    sendMailToOne(person)
  }

  @SuppressLint("PrivateApi")
  private fun sendMailToOne(person: Person) {
    val language = kContext!!.getString(R.string.language)

    var location: String? = null
    val details = event?._details
    val eventDate = event?._when
    val title: String? = event?._title
    val mailTo = person._email
    var mailFrom = ""

    val mailToAddr = person._to_mail
    val personName: String? = person._name
    val maxPrice = event!!._maxPrice

    val minPrice = event!!._minPrice

    val longitude: Double? = event!!._longitude
    val latitude: Double? = event!!._latitude
    val hour: Int? = event!!._hour
    val minute: Int? = event!!._minute
    location = event?._location
    val yourWishes: ArrayList<String> = arrayListOf()

    if (event?._persons != null) {
      for (row in event!!._persons!!) {
        if (row._email == mailToAddr) {
          mailFrom = row._name
          if (row._giftsR != null && row._giftsR!!.isNotEmpty())
            for (gift in row._giftsR!!) {
              yourWishes.add(gift.string)
            }
        }
      }
    }

    // Prices at or below -1.0 are sent as 0.0, so -1.0 becomes 0.0 while -0.5 passes unchanged.
    val mailMessage = ResendEmail(
      language,
      details!!,
      eventDate!!,
      title!!,
      mailTo,
      mailFrom,
      yourWishes,
      personName!!,
      true,
      if (maxPrice <= -1.0) 0.0 else event!!._maxPrice,
      if (minPrice <= -1.0) 0.0 else event!!._minPrice,
      longitude!!,
      latitude!!,
      hour!!,
      minute!!,
      location!!
    )
    Log.d("ResendEmail", Gson().toJson(mailMessage))
    ApiInterface.create(kContext!!)
        .sendToOne(mailMessage)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          kView?.onResentToOneSuccess()
          try {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "EmailToOnePerson")
            FirebaseAnalytics.getInstance(kContext!!).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
          } catch (e: Exception) {

          }
        }, { t ->

          kView!!.onResentToOneFailed(t)
        })
  }

  /**
   * Builds the same SMS text as createAndSendSms without sending it, with the date formatted in
   * the default locale. It returns "" when the person has no phone number.
   */
  @SuppressLint("PrivateApi")

  fun getMessage(person: Person): String {
    val mailToAddr = person._to_mail
    val eventPlaceName = ""+event?._location+"\n"

    val date = event?._when
    val sdf = SimpleDateFormat("dd/MM/yyyy")
    val eventDate = sdf.format(date)
    println("converted Date to String: $eventDate")

    var eventTimeHour= ""+event?._hour+":"+event?._minute+" hrs"
    // Only the minute is padded: hour 9 and minute 5 give "9:05 hrs", but 9 and 15 give "9:15
    // hrs".
    if(event?._minute!! <10)
      eventTimeHour = ""+event?._hour+":0"+event?._minute+" hrs"
    var message = ""

    val wishes = ArrayList<String>()

    var mailFrom = ""
    if (event?._persons != null) {
      for (row in event!!._persons!!) {
        if (row._email == mailToAddr) {
          mailFrom = row._name

          if (row._giftsR != null && row._giftsR!!.isNotEmpty()) {
            for (gift in row._giftsR!!) {
              wishes.add(gift.string)
            }
          }
        }
      }
    }

    val phone = person.phoneNumber
    if (!phone.isNullOrEmpty()) {
      if (wishes.size > 0) {
        for (gift in wishes)
          // Each wish goes on its own line as " - wish" and fills the list slot of the wishlist
          // format string.
          message += "\n - $gift"
        message = String.format(
          kContext!!.resources
            .getString(R.string.sms_message_wishlist),
          person._name, event?._title,
          mailFrom, message, eventDate, eventTimeHour, eventPlaceName, event?._details
        )
      } else
        message = String.format(
          kContext!!.resources.getString(R.string.sms_message),
          person._name, event?._title, mailFrom,
          eventDate, eventTimeHour, eventPlaceName,event?._details)

      // The price range is added only when both prices exceed -1, so min 0 and max 20 is shown and
      // min -1 is not.
      if (event?._minPrice!! > -1 && event?._maxPrice!! > -1)
        message += String.format(
          kContext!!.resources.getString(R.string.price_range),
          event?._minPrice,
          event?._maxPrice
        )
      message += kContext!!.resources.getString(R.string.link_to_download_app)
    }
    return message
  }

  /**
   * Builds the same text as getMessage, with the date formatted in Locale.US, and sends it by SMS
   * when the person has a phone number.
   */
  private fun createAndSendSms(person: Person) {
    val mailToAddr = person._to_mail
    val eventPlaceName = ""+event?._location+"\n"

    val date = event?._when
    val year = date!!.year
    // Locale.US keeps the digits in the dd/MM/yyyy date in Latin form whatever the device locale.
    val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    val eventDate = sdf.format(event?._when)
    event?._when!!.year = year
    var eventTimeHour= ""+event?._hour+":"+event?._minute+" hrs"
    if(event?._minute!! <10)
      eventTimeHour = ""+event?._hour+":0"+event?._minute+" hrs"
    var message = ""

    val wishes = ArrayList<String>()

    var mailFrom = ""
    if (event?._persons != null) {
      for (row in event!!._persons!!) {
        if (row._email == mailToAddr) {
          mailFrom = row._name

          if (row._giftsR != null && row._giftsR!!.isNotEmpty()) {
            for (gift in row._giftsR!!) {
              wishes.add(gift.string)
            }
          }
        }
      }
    }

    val phone = person.phoneNumber
    if (!phone.isNullOrEmpty()) {
      if (wishes.size > 0) {
        var gifts = ""
        for (gift in wishes)
          gifts += "\n - $gift"
        message = String.format(
          kContext!!.resources
            .getString(R.string.sms_message_wishlist),
          person._name, event?._title,
          mailFrom, gifts, eventDate, eventTimeHour, eventPlaceName, event?._details
        )
      } else
        message = String.format(
          kContext!!.resources.getString(R.string.sms_message),
          person._name, event?._title, mailFrom,
          eventDate, eventTimeHour, eventPlaceName,event?._details)

      if (event?._minPrice!! > -1 && event?._maxPrice!! > -1)
        message += String.format(
          kContext!!.resources.getString(R.string.price_range),
          event?._minPrice,
          event?._maxPrice
        )
      message += kContext!!.resources.getString(R.string.link_to_download_app)
      // The null fallback cannot apply here, because the surrounding check has already rejected a
      // null or empty number.
      sendSms(person.phoneNumber ?: "", message)
    }

    Log.d("Interchange-Message", message)
    Log.d("PersonData:", "_______________________")

  }


  /**
   * Returns the first person whose _email matches, or null when there is no match or no person
   * list.
   */
  fun requestPerson(personEmail: String): Person? {
    if (event?._persons != null) {
      for (row in event!!._persons!!) {
        if (row._email == personEmail)
          return row
      }
    }
    return null
  }

  /**
   * Posts the whole event to the log endpoint and passes success or the error to the view on the
   * main thread.
   */
  fun sendEventLog() {
    ApiInterface.create(kContext!!)
        .sendLogEvent(event!!)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          Log.d("OnLogEvent", "Success")
          kView!!.onEventLogSent()
        }, { t ->
          Log.e("OnLogEvent", "Error " + t.message)
          kView!!.onEventLogFailure(t)
        })
  }
}
