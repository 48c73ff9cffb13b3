/*
 * Screen contract that accepts a list of Person objects to show.
 */
package com.dorteren.gift.secret.views

import com.dorteren.gift.secret.entities.Person

interface MainView {

    fun attachEvents(events: List<Person>)

}
