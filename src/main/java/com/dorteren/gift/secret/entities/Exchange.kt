package com.dorteren.gift.secret.entities

import com.elravex.common.shuffle

import io.realm.RealmList

object Exchange {

    // Shuffles the persons and links each one to the next in a closed circle
    // (the last one gives to the first one).
    fun make(persons: RealmList<Person>): RealmList<Person> {

        // An empty list throws at listPerson[0] below.
        var listPerson: List<Person> = persons
        listPerson = listPerson.shuffle().shuffle().shuffle()

        // The wrap-around link is set before the loop: first receives from last, last gives to
        // first. With one person, that person gives to and receives from themselves.
        listPerson[0]._from = listPerson.last()._name
        listPerson[0]._from_mail = listPerson.last()._email
        listPerson.last()._to = listPerson[0]._name
        listPerson.last()._to_mail = listPerson[0]._email

        val linked = RealmList<Person>()

        listPerson.forEach {
            // indexOf finds the first equal element, so this relies on each person appearing once
            // in the list.
            val currentPos = listPerson.indexOf(it)

            if (currentPos != (listPerson.size - 1)) {
                listPerson[currentPos]._to = listPerson[currentPos + 1]._name
                listPerson[currentPos]._to_mail = listPerson[currentPos + 1]._email
            }

            if (currentPos != 0) {
                listPerson[currentPos]._from = listPerson[currentPos - 1]._name
                listPerson[currentPos]._from_mail = listPerson[currentPos - 1]._email
            }

            linked.add(listPerson[currentPos])
        }

        // Returns the input list, not linked. The links are written into the same Person objects
        // the input list holds.
        return persons
    }

    // Persons with exclusions yield an empty list; otherwise the plain circle is made.
    fun makeWithExclusions(persons: RealmList<Person>): RealmList<Person> {

        // If anyone has a non-empty exclusions list, the result is empty and no links are made.
        if (persons.any { !it.exclusions.isNullOrEmpty() }) {
            return RealmList()
        }

        return make(persons)
    }

    /**
     * Keeps the persons whose email matches no one in exclude, comparing by email only. The result
     * is empty when persons is empty.
     */
    fun personsCapable(persons: List<Person>, exclude: List<Person>): List<Person> {

        val inList = ArrayList<Person>()

        for (person in persons) {
            val excluded = exclude.find { it._email == person._email }

            if (excluded == null) {
                inList.add(person)
            }
        }

        return inList
    }

    fun personsNotCapable(persons: List<Person>, exclude: List<Person>): List<Person> {

        val inList = ArrayList<Person>()

        for (person in persons) {
            val excluded = exclude.find { it._email == person._email }

            if (excluded != null) {
                inList.add(person)
            }
        }

        return inList
    }

    fun assignPerson(person: Person): Person {
        return person
    }
}
