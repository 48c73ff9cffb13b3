// Stand-in for Realm (io.realm), whose Android native code cannot run on a JVM: a small store that
// keeps objects by class and by their @PrimaryKey field (one saved under a stored key replaces it),
// as Gson JSON in a file of the app's files folder named by the configuration. Reads give copies.
package io.realm

import android.content.Context
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.io.File
import java.util.Date
import java.util.UUID

class Realm private constructor(private val file: File, configuration: RealmConfiguration) {

    private val version = configuration.schemaVersion
    private val objects = LinkedHashMap<String, LinkedHashMap<String, JsonElement>>()

    init {
        if (file.exists()) {
            val root = JsonParser.parseString(file.readText()).asJsonObject
            for ((className, items) in root.getAsJsonObject("objects").entrySet()) {
                objects[className] = items.asJsonObject.entrySet().associateTo(LinkedHashMap()) { it.key to it.value }
            }
            // A stored version above the configured one opens without error here; Realm refuses
            // such a file.
            val oldVersion = root.get("version").asLong
            // Fields missing from the stored JSON take the class defaults, so a migration changes no data.
            if (oldVersion < version) {
                configuration.migration?.migrate(DynamicRealm(RealmSchema(objects.keys.map { it.substringAfterLast('.') })), oldVersion, version)
                write()
            }
        }
    }

    @Synchronized
    fun <T : RealmObject> all(clazz: Class<T>): List<T> =
        objects[clazz.name]?.values?.map { gson.fromJson(it, clazz) }.orEmpty()

    @Synchronized
    fun save(obj: RealmObject) {
        objects.getOrPut(obj.javaClass.name) { LinkedHashMap() }[keyOf(obj)] = gson.toJsonTree(obj)
        write()
    }

    @Synchronized
    fun remove(obj: RealmObject) {
        objects[obj.javaClass.name]?.remove(keyOf(obj))
        write()
    }

    @Synchronized
    fun <T : RealmObject> delete(clazz: Class<T>, predicate: (T) -> Boolean) {
        objects[clazz.name]?.values?.removeAll { predicate(gson.fromJson(it, clazz)) }
        write()
    }

    // The @PrimaryKey value, or a fresh key for classes without one.
    private fun keyOf(obj: RealmObject): String =
        generateSequence<Class<*>>(obj.javaClass) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
            ?.let { it.isAccessible = true; it.get(obj).toString() }
            ?: UUID.randomUUID().toString()

    private fun write() {
        val all = JsonObject()
        for ((className, items) in objects) {
            all.add(className, JsonObject().apply { items.forEach { (key, value) -> add(key, value) } })
        }
        val root = JsonObject()
        root.addProperty("version", version)
        root.add("objects", all)
        file.writeText(root.toString())
    }

    companion object {
        const val DEFAULT_REALM_NAME = "default.realm"

        // Dates as milliseconds; @Ignore fields are not stored.
        private val gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ -> JsonPrimitive(date.time) })
            .registerTypeAdapter(Date::class.java, JsonDeserializer<Date> { json, _, _ -> Date(json.asLong) })
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes) = f.getAnnotation(Ignore::class.java) != null
                override fun shouldSkipClass(clazz: Class<*>) = false
            })
            .create()

        private var context: Context? = null
        private var configuration: RealmConfiguration? = null
        private var instance: Realm? = null

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            this.context = context.applicationContext
            setDefaultConfiguration(RealmConfiguration.Builder().build())
        }

        @JvmStatic
        @Synchronized
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            this.configuration = configuration
            instance = null
        }

        /**
         * Before init, context!! throws NullPointerException, where Realm throws
         * IllegalStateException.
         */
        @JvmStatic
        @Synchronized
        fun getDefaultInstance(): Realm =
            instance ?: Realm(File(context!!.filesDir, configuration!!.name), configuration!!).also { instance = it }
    }
}
