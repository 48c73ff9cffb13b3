/*
 * Tests AddEventPresenter's message text and the request body of the draw. getMessage builds the
 * greeting, the receiver found through _to_mail, the wishes, date, time, place, details, an
 * optional price range and the download link, and it returns an empty string when the person has
 * no phone. The second test records the body sent to a local HTTP server while the RxJava
 * new-thread scheduler runs work at once, and it resets both afterwards.
 */
package com.dorteren.gift.secret.presenters

import com.dorteren.gift.secret.R
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.Person
import com.dorteren.gift.secret.entities.RealmString
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class AddEventPresenterTest {

    @Test
    fun messageNamesTheReceiverWithWishesAndPriceRangeOnlyWhenSet() {
        val app = RuntimeEnvironment.getApplication()
        // Ana gives to Beto's mail and has no gifts, while Beto gives to Ana's mail and has two
        // gifts.
        val ana = Person(_name = "Ana", _email = "a@x.com", _to_mail = "b@x.com", phoneNumber = "5512345678", _giftsR = RealmList())
        val beto = Person(_name = "Beto", _email = "b@x.com", _to_mail = "a@x.com", phoneNumber = "5587654321",
                _giftsR = RealmList<RealmString>().apply { add(RealmString("Libro")); add(RealmString("Taza")) })
        val presenter = AddEventPresenter()
        presenter.kContext = app
        // Hour 20 and minute 5 appear as "20:05 hrs", and the date as 24/12/2030.
        presenter.event = Event(_title = "Fiesta", _details = "Cena", _when = SimpleDateFormat("dd/MM/yyyy").parse("24/12/2030"), _location = "Casa",
                _persons = RealmList<Person>().apply { add(ana); add(beto) }, _minPrice = 10.0, _maxPrice = 20.0, _hour = 20, _minute = 5)
        val link = app.getString(R.string.link_to_download_app)

        // Beto's gifts show as a list of wishes, and the prices are written with two decimals.
        assertEquals("¡Hola Ana! Ya se hizo el sorteo de \"Fiesta\". Te toca regalarle a: Beto.\nSus deseos:\n - Libro\n - Taza\n" +
                "Fecha: 24/12/2030\nHora: 20:05 hrs\nLugar: Casa\nDetalles: Cena\nRango de precio: $10.00 a $20.00" + link, presenter.getMessage(ana))

        // With both prices at -1, the price line is left out; Ana has no gifts, so Beto's message
        // below has no wishes section either.
        presenter.event!!._minPrice = -1.0
        presenter.event!!._maxPrice = -1.0
        assertEquals("¡Hola Beto! Ya se hizo el sorteo de \"Fiesta\". Te toca regalarle a: Ana.\n" +
                "Fecha: 24/12/2030\nHora: 20:05 hrs\nLugar: Casa\nDetalles: Cena" + link, presenter.getMessage(beto))

        beto.phoneNumber = null
        // A person without a phone gets an empty message.
        assertEquals("", presenter.getMessage(beto))
    }

    // J11: the draw's request carries the language and the gift option (the request runs at once here).
    @Test
    fun drawRequestCarriesTheLanguageAndGiftOption() {
        val bodies = mutableListOf<String>()
        // Port 0 takes any free port; the handler stores each body and answers "{}" with a
        // declared length of 2 bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            bodies.add(String(ex.requestBody.readBytes()))
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        // Points the secretgift.api.url property at the local server, so the request the test
        // expects is the one recorded here.
        System.setProperty("secretgift.api.url", "http://127.0.0.1:${server.address.port}/")
        // With the trampoline scheduler, work meant for a new thread runs on the calling thread,
        // so the body is recorded before sendMail returns.
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        try {
            val presenter = AddEventPresenter()
            presenter.kContext = RuntimeEnvironment.getApplication()
            // The event's _language is empty, yet the body must carry the app's language string
            // and _giftOptions set to true.
            presenter.event = Event(_title = "Fiesta", _language = "", _persons = RealmList<Person>().apply { add(Person(_name = "Ana", _giftsR = RealmList())) })
            presenter.sendMail(0)
            val body = bodies.single()
            assertTrue(body, body.contains("\"_language\":\"${presenter.kContext!!.getString(R.string.language)}\"") && body.contains("\"_giftOptions\":true"))
        } finally {
            // Resets the RxJava plugins and stops the server even when an assertion fails, so
            // later tests do not run with the trampoline scheduler.
            RxJavaPlugins.reset()
            server.stop(0)
        }
    }
}
