/*
 * Keeps a local SQLite store of the device call log and contacts, and answers the app's queries
 * and edits on it: call history, contacts with their names, phones, emails and photos, VIP rules,
 * blocks, notifications and merges. The shared state is the lazily opened DatabaseQueue. Opening
 * it runs the schema upgrade and then the verification script, and most public methods hand their
 * work to the queue's read, write or transaction block, which passes a Database handle to private
 * helpers. TableSync ties the local tables calls, data and rawContacts to CallLog and
 * ContactsContract provider URIs. Derived tables such as calls_2 are filled from those tables:
 * build fills everything, while refreshScores adds only calls newer than the stored maximum id and
 * then redoes their regions and scores. Results return through callbacks, often as a
 * SearchResponse holding a count and an open cursor.
 */
package com.mibevia.beep.db

import android.annotation.SuppressLint
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import com.mibevia.beep.Analytics
import com.mibevia.beep.App
import com.mibevia.beep.BlockModel
import com.mibevia.beep.BlockResult
import com.mibevia.beep.BlockedCallsUpdater
import com.mibevia.beep.ContactCursorMapper
import com.mibevia.beep.ContactEntity
import com.mibevia.beep.ContactSync
import com.mibevia.beep.ContactsIndexUpdater
import com.mibevia.beep.ContactsUpdater
import com.mibevia.beep.DataItem
import com.mibevia.beep.DataStore
import com.mibevia.beep.DataWriter
import com.mibevia.beep.Database
import com.mibevia.beep.DatabaseQueue
import com.mibevia.beep.DuplicateContact
import com.mibevia.beep.DuplicateMerger
import com.mibevia.beep.ErrorReporter
import com.mibevia.beep.ImageSaveListener
import com.mibevia.beep.LogEntry
import com.mibevia.beep.Logger
import com.mibevia.beep.ModelEvent
import com.mibevia.beep.PhoneFormatter
import com.mibevia.beep.R
import com.mibevia.beep.RawQueryBuilder
import com.mibevia.beep.ResultCallback2
import com.mibevia.beep.SchemaUpgrader
import com.mibevia.beep.SearchResponse
import com.mibevia.beep.ServiceLocator
import com.mibevia.beep.VipCallRule
import com.mibevia.beep.VipContactResult
import com.mibevia.beep.users.UserUpdateService
import com.mibevia.beep.users.model.DetailItem.MimeType
import com.mibevia.beep.vip.VipModel

/**
 * One instance owns the database queue, so its methods share a single opened database and the
 * services fetched from ServiceLocator when it is constructed.
 */
class UsersDB : DataStore {

    /**
     * Asked for an update after any change that moves calls or contacts, as in refreshScores,
     * deleteCall, saveContactAsync and deleteContact.
     */
    private val userUpdateService = ServiceLocator.get(UserUpdateService::class.java)
    val logger = Logger.create("dbLog")
    /**
     * Lazy, so ServiceLocator is asked only when a filter or block check first reads it; the
     * settings themselves are read again at each query, so a changed switch applies to the next
     * call.
     */
    val blockModel: BlockModel by lazy { ServiceLocator.get(BlockModel::class.java) }
    val vipModel: VipModel by lazy { ServiceLocator.get(VipModel::class.java) }
    /**
     * Refreshed at the end of every refreshScores pass, whether or not new calls arrived.
     */
    val contactsUpdater = ServiceLocator.get(ContactsUpdater::class.java)

    /**
     * First access builds a queue on the database file "db5" at schema version 7. Opening an older
     * file runs SchemaUpgrader from its stored version up to 7, and initSchema then runs once,
     * before the queue is handed to the caller.
     */
    val database: DatabaseQueue by lazy {

        val database = DatabaseQueue
            .Builder(App.context, "db5")
            .onUpgrade { database, oldVersion, newVersion ->
                SchemaUpgrader()
                    .from(oldVersion)
                    .to(newVersion)
                    .database(database)
                    .run()
            }
            .version(7)
            .build()

        initSchema(database)
        database
    }

    /**
     * Left empty.
     */
    companion object

    /**
     * Holder for the two row counts that getCounts reports: calls_2 rows and contacts rows.
     */
    class TableCounts {
        var callCount: Int = 0
        var contactCount: Int = 0
    }

    /**
     * Letter marker for a fast-scroll index: firstChar is the label and rowNumber is the list
     * position it jumps to. compareTo reverses the order: for rows 0 and 12, row0.compareTo(row12)
     * = 12.compareTo(0) = 1, so an ascending sort puts row 12 first. A Number is compared in the
     * same way, and any other type counts as equal.
     */
    class ContactIndexEntry : Comparable<Any> {
        var rowNumber = 0
        var firstChar = ""

        override operator fun compareTo(other: Any) = when (other) {
            is ContactIndexEntry -> other.rowNumber.compareTo(rowNumber)
            is Number -> other.toInt().compareTo(rowNumber)
            else -> 0
        }

        /**
         * The label is what shows when the entry is printed, for example "*" for the leading entry
         * that loadContactIndex adds.
         */
        override fun toString(): String {
            return firstChar
        }
    }

    /**
     * Contact list response that also carries the letter index; entries stays null until
     * loadSummary fills it.
     */
    class ContactIndex : SearchResponse() {
        var entries: java.util.ArrayList<ContactIndexEntry>? = null
    }

    // Init

    private fun initSchema(database: DatabaseQueue) {
        // The SQL comes from the raw resource schema_verification and is queued as a write, so it
        // runs after any upgrade the open triggered.
        database.write { RawQueryBuilder(it, R.raw.schema_verification).fetch(false) }
    }

    /** Called at start: opens the database, so its upgrade and schema check are queued first. */
    fun onDatabaseReady() {
        database
    }

    // Calls

    fun build() {
        // The steps run in a fixed order inside one block. rawContacts and calls are synced from
        // the providers, the contacts index is updated, and the data table is synced. The build_2
        // script then runs over those tables. Regions come last, with -1 as the floor, so every
        // calls_2 row with an id above -1 is geocoded.
        database.read { database ->
            logger.log("build started")
            getRawContactsTable(database).run()
            getCallsTable(database).run()
            ContactsIndexUpdater().withDatabase(database).run()
            getDataTableOf(database).run()
            RawQueryBuilder(database, R.raw.build_2).fetch(false)
            rebuildRegions(database, -1)
            logger.log("build ended")
        }
    }

    /**
     * Regions are staged in a temp table and copied over in three steps: recreate regions_tmp,
     * fill it for calls_2 rows with id above maxRegionRowId, then write those regions into
     * geocoded_location. Analytics marks each step.
     */
    fun rebuildRegions(database: Database, maxRegionRowId: Int) {
        Analytics.log("update regions 1")
        createRegionsTable(database)
        Analytics.log("update regions 2")
        updateRegions(database, maxRegionRowId)
        Analytics.log("update regions 3")
        updateGeocodes(database)
        Analytics.log("update regions 4")
    }

    private fun updateGeocodes(database: Database) {
        // Correlated subquery: each calls_2 row of this pass takes the region stored under its own
        // id in regions_tmp; older rows keep theirs.
        execSql(database, "update calls_2 set geocoded_location = (select region from regions_tmp\nwhere call_id = id) where id in (select call_id from regions_tmp)")
    }

    private fun updateRegions(database: Database, maxRegionRowId: Int) {
        // Example: with maxRegionRowId 120, only calls_2 rows 121 onward are read. use closes both
        // the cursor and the compiled statement when the loop ends.
        database.rawQuery("select id, number from calls_2 where id > $maxRegionRowId", null).use {
            // Compiled once and rebound for each row. Because the temp table's key is call_id, "or
            // ignore" keeps the first region if a call id repeats.
            database.compileStatement("insert or ignore into regions_tmp(call_id, region) values(?, ?)").use { statement ->
                while (it.moveToNext()) {
                    with(statement) {
                        val callId = it.getInt(0)
                        val callNumber: String? = it.getString(1)
                        // The region comes from the stored display number, which may be null, and
                        // is passed to PhoneFormatter as it is.
                        val region = PhoneFormatter.regionOf(callNumber)
                        bindLong(1, callId.toLong())
                        bindString(2, region)
                        execute()
                    }
                }
            }
        }
    }

    /**
     * The temp table exists only on this connection. Dropping it first clears the previous pass,
     * so updateGeocodes touches only the calls staged in this pass.
     */
    private fun createRegionsTable(database: Database) {
        execSql(database, "drop table if exists regions_tmp")
        execSql(database, "create temp table regions_tmp(call_id int primary key, region text)")
    }

    /**
     * Runs as one transaction. Scores are recomputed and a user update is requested only when new
     * calls were copied. The optional callback gets true or false for that, and
     * contactsUpdater.refresh runs in both cases.
     */
    fun refreshScores(callback: ResultCallback2<Boolean>? = null) {
        database.transaction { database ->

            val callsUpdated = updateCalls(database) > 0
            if (callsUpdated) {
                updateScoresTable(database)
                userUpdateService.requestUpdate()
            }

            callback?.onResult(callsUpdated)
            contactsUpdater.refresh()
        }
    }

    /**
     * The score computation lives in the raw resource update_score, and Analytics marks its start
     * and end.
     */
    private fun updateScoresTable(database: Database) {
        Analytics.log("updateScores")
        RawQueryBuilder(database, R.raw.update_score).fetch(false)
        Analytics.log("updateScores done")
    }

    private fun updateCalls(database: Database): Int {
        // The highest _id already copied is the cut: with 500 stored and provider rows up to 503,
        // rows 501 to 503 are copied, and run() returns 3.
        val maxCallsId = queryMax(database, "calls", "_id")
        val count = getCallsTable(database).where("_id > $maxCallsId").run()
        if (count > 0) {
            // Taken before the insert below, so rebuildRegions geocodes only the calls_2 rows this
            // pass adds. Example: a maximum of 80 means new rows 81 to 83.
            val maxRegionRowId = queryMax(database, "calls_2", "id")
            ContactsIndexUpdater().withDatabase(database).run()
            // The left join keeps calls whose number matches no stored phone, and their
            // contacts_id stays null. A number stored twice still gives one row per call.
            execSql(
                database, """
     insert into calls_2(contacts_id, number, normalized, date, duration, type)
     select phones.contacts_id, calls.number, calls.short_number, calls.date, calls.duration, calls.type from calls
     left join phones on(calls.short_number = phones.normalized)
     where calls._id > $maxCallsId
     group by calls._id
     """.trimIndent()
            )

            rebuildRegions(database, maxRegionRowId)
        }

        return count
    }

    /**
     * The table and column names go straight into the SQL. The aggregate always yields one row, so
     * moveToFirst lands on it.
     */
    fun queryMax(database: Database, tableName: String, columName: String): Int {
        val cursor = database.rawQuery("select max($columName) from $tableName", null)
        cursor.use {
            cursor.moveToFirst()
            return cursor.getInt(0)
        }
    }

    /**
     * Each call log row is copied into calls with two changes. number is replaced by
     * PhoneFormatter.format of the raw number and the row's country ISO. short_number is added as
     * PhoneFormatter.normalize of the raw provider number, not of the formatted one.
     */
    @SuppressLint("Range")
    private fun getCallsTable(database: Database) = TableSync(database, "calls", CallLog.Calls.CONTENT_URI)
        .addRowHandler { query, values ->
            val number = query.getString(query.getColumnIndex("number"))
            val iso = query.getString(query.getColumnIndex("countryiso"))
            values.put("number", PhoneFormatter.format(number, iso))
        }
        .putValueReader("short_number") {
            val number = it.getString(it.getColumnIndex("number"))
            // A call log row with a null number throws here through the non-null assertion.
            PhoneFormatter.normalize(number!!)
        }

    @SuppressLint("Range")
    private fun getDataTableOf(database: Database) = TableSync(database, "data", ContactsContract.Data.CONTENT_URI)
        .where("mimetype in('vnd.android.cursor.item/name','vnd.android.cursor.item/photo','vnd.android.cursor.item/phone_v2','vnd.android.cursor.item/email_v2')")
        .putValueReader("short_number") {
            if (it.getString(it.getColumnIndex("mimetype")) == "vnd.android.cursor.item/phone_v2") {
                PhoneFormatter.normalize(it.getString(it.getColumnIndex("data1"))!!)
            } else {
                null
            }
        }
        .putValueReader("score") { null }
        .addRowHandler { query, values ->
            if (query.getString(query.getColumnIndex("mimetype")) == "vnd.android.cursor.item/phone_v2") {
                val number = query.getString(query.getColumnIndex("data1"))
                val normalizeNumber = normalizeNumber(number!!)
                values.put("data1", normalizeNumber)
            }
        }

    private fun getRawContactsTable(database: Database) = TableSync(
        database,
        "rawContacts",
        ContactsContract.RawContacts.CONTENT_URI
    )

    /**
     * Returns empty or null input unchanged. Otherwise PhoneNumberUtils turns letters into keypad
     * digits and drops separators, and the regex then removes whatever its character class does
     * not allow. Example: "(555) 123-4567" becomes "5551234567", and "1-800-FLOWERS" becomes
     * "18003569377".
     */
    fun normalizeNumber(s: String): String {
        if (TextUtils.isEmpty(s)) {
            return s
        }

        val normalizedNumber = PhoneNumberUtils.normalizeNumber(s)

        return normalizedNumber.replace("[^0-9\\\\+*#]".toRegex(), "")
    }

    /**
     * A null contact gets a null response at once, without touching the database.
     */
    fun loadCallLogsAsync(contact: ContactEntity?, callback: ResultCallback2<SearchResponse?>) {
        if (contact == null) {
            callback.onResult(null)
            return
        }
        database.read { database ->
            val response = SearchResponse()

            // Ids 0 and -1 mark a caller with no stored contact, so calls are matched by the
            // normalized phone (an empty string when phone is null). Any other id matches calls by
            // contact id. In both branches the count cursor is closed after reading, while the
            // list cursor stays open inside the response for the receiver.
            if (contact.id == 0L || contact.id == -1L) {
                val countQuery = RawQueryBuilder(database, R.raw.number_call_logs_count)
                    .bind("normalized", PhoneFormatter.normalize(contact.phone ?: ""), false)

                countQuery
                    .fetch(true)
                    .use {
                        if (it.moveToNext()) {
                            // When the count query returns no row, count keeps the SearchResponse
                            // default.
                            response.count = it.getInt(0)
                        }
                    }

                response.cursor = RawQueryBuilder(database, R.raw.number_call_logs)
                    .bind("normalized", PhoneFormatter.normalize(contact.phone ?: ""), false)
                    .fetch(true)
            } else {
                val countQuery = RawQueryBuilder(database, R.raw.user_call_logs_count)
                    .bind("id", contact.id, false)

                countQuery
                    .fetch(true)
                    .use {
                        if (it.moveToNext()) {
                            response.count = it.getInt(0)
                        }
                    }

                response.cursor = RawQueryBuilder(database, R.raw.user_call_logs)
                    .bind("id", contact.id, false)
                    .fetch(true)
            }
            callback.onResult(response)
        }
    }

    /**
     * The count and the list both go through queryCalls, so they apply the same unknown, private
     * and blocked-region filters.
     */
    fun loadCallLogCountsAsync(callback: ResultCallback2<SearchResponse>) {
        database.read { database ->
            val response = SearchResponse()

            queryCalls(database, R.raw.calls_log_count)
                .fetch(true)
                .use {
                    if (it.moveToNext()) {
                        response.count = it.getInt(0)
                    }
                }

            response.cursor = queryCalls(database, R.raw.calls_log).fetch(true)
            callback.onResult(response)
        }
    }

    /**
     * Looks up the first stored call whose short_number equals phone and returns its number
     * formatted with that call's country ISO. When no call matches, phone comes back unchanged.
     */
    fun findRegion(phone: String, callback: ResultCallback2<String>) {
        database.read { database ->
            database.query(
                "select countryiso, number from calls\nwhere short_number = ?", arrayOf(phone)
            ).use { cursor ->
                if (cursor.moveToNext()) {
                    val number = cursor.getString(1)
                    val iso = cursor.getString(0)
                    val regionNumber = PhoneFormatter.format(number, iso)
                    callback.onResult(regionNumber)
                } else {
                    callback.onResult(phone)
                }
            }
        }
    }

    /**
     * The call is identified by its date alone.
     */
    fun deleteCallAsync(date: Long) {
        database.write {
            deleteCall(date, it)
        }
    }

    private fun deleteCall(date: Long, database: Database) {
        // Removes every calls_2 row with that date, then the matching provider and calls rows,
        // then recomputes scores so contact ranking reflects the loss.
        database.delete("calls_2", "date = $date", null)
        deleteSystemCall(date, database)
        updateScoresTable(database)
        userUpdateService.requestUpdate()
    }

    /**
     * Deleting from the call log provider needs call-log write permission, which the annotation
     * takes as granted.
     */
    @SuppressLint("MissingPermission")
    fun deleteSystemCall(date: Long, database: Database) {
        // Only the first calls row with this date is removed.
        database.rawQuery("select _id from calls where date = $date", null).use { cursor ->
            if (cursor.moveToNext()) {
                val id = cursor.getInt(0)

                // When the provider deletes nothing, the failure is reported, but the local calls
                // row below is still removed.
                if (App.context.contentResolver.delete(CallLog.Calls.CONTENT_URI, "_id=$id", null) <= 0) {
                    ErrorReporter.report(Error("fail deleting system message"))
                }
                database.delete("calls", "_id = $id", null)
            }
        }
    }

    // Vip

    @SuppressLint("Range")
    fun loadVipAsync(type: Int, contactId: Long, callback: ResultCallback2<VipCallRule?>) {
        database.read {
            val cursor = it.rawQuery("select * from vip where contacts_id = $contactId and type = $type", null)
            cursor.use {
                if (cursor.moveToNext()) {
                    val vipCallRule = VipCallRule()
                    vipCallRule.contactId = cursor.getInt(cursor.getColumnIndex("contacts_id"))
                    vipCallRule.minutes = cursor.getInt(cursor.getColumnIndex("time_frame"))
                    vipCallRule.missedCalls = cursor.getInt(cursor.getColumnIndex("missed_calls"))
                    vipCallRule.type = cursor.getInt(cursor.getColumnIndex("type"))
                    callback.onResult(vipCallRule)
                } else {
                    callback.onResult(null)
                }
            }
        }
    }

    @SuppressLint("Range")
    fun loadVipContacts(phone: String, callback: ResultCallback2<VipContactResult>) {
        val shortPhone = PhoneFormatter.normalize(phone)

        database.read {
            val vipContactResult = VipContactResult()
            it.rawQuery("with RECURSIVE vipContacts as (\n" +
                    "select vip.contacts_id from vip\n" +
                    "join contacts c on vip.contacts_id = c.id\n" +
                    "join phones p on c.id = p.contacts_id\n" +
                    "where p.normalized = ? limit 1\n" +
                    ")\n" +
                    "select * from vip join vipContacts using (contacts_id) order by type", arrayOf(shortPhone)).use { cursor ->
                while (cursor.moveToNext()) {
                    val vipCallRule = VipCallRule()
                    vipCallRule.contactId = cursor.getInt(cursor.getColumnIndex("contacts_id"))
                    vipCallRule.minutes = cursor.getInt(cursor.getColumnIndex("time_frame"))
                    vipCallRule.missedCalls = cursor.getInt(cursor.getColumnIndex("missed_calls"))
                    vipCallRule.type = cursor.getInt(cursor.getColumnIndex("type"))
                    vipContactResult.vipRules.add(vipCallRule)
                }
            }

            if (vipContactResult.vipRules.size > 0) {
                // Adds the three newest calls of that contact, by descending calls_2 id, for the
                // caller to compare against the rules.
                it.rawQuery("select date, type from calls_2 where contacts_id = ${vipContactResult.vipRules[0].contactId} order by id desc limit 3", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val callLogEntry = LogEntry()
                        callLogEntry.date = cursor.getLong(cursor.getColumnIndex("date"))
                        callLogEntry.type = cursor.getInt(cursor.getColumnIndex("type"))
                        vipContactResult.logs.add(callLogEntry)
                    }
                }
            }
            callback.onResult(vipContactResult)
        }
    }

    /**
     * A null rule is ignored. Otherwise only the row matching both the rule's contact and its type
     * is removed.
     */
    fun removeVip(vip: VipCallRule?) {
        if (vip == null) {
            return
        }

        database.write {
            it.delete("vip", "contacts_id = ${vip.contactId} and type = ${vip.type}", null)
        }
    }

    // Notifications
    fun loadNotifications(callback: ResultCallback2<Array<SearchResponse>>, timeFrame: Long) {
        // Element 0 holds notifications with call_date after timeFrame, and element 1 holds missed
        // calls after it. Both are read in the same block.
        database.read {
            callback.onResult(arrayOf(loadNotificationsBundle(it, timeFrame), loadMissedCallsBundle(it, timeFrame)))
        }
    }

    /**
     * Fills count and an open cursor over the same notifications filter, leaving the cursor for
     * the receiver to close.
     */
    private fun loadNotificationsBundle(it: Database, timeFrame: Long): SearchResponse {
        val response = SearchResponse()
        response.count = countNotifications(timeFrame, it)
        response.cursor = it.query("select * from notifications where call_date > $timeFrame")
        return response
    }

    /**
     * count(*) always returns one row, so no check is made before reading it.
     */
    fun countNotifications(timeFrame: Long, it: Database): Int {
        val cursor = it.query("select count(*) from notifications where call_date > $timeFrame")
        cursor.use {
            cursor.moveToNext()
            return cursor.getInt(0)
        }
    }

    fun countNotificationsAsync(timeFrame: Long, callback: ResultCallback2<Int>) {
        database.read {
            callback.onResult(countNotifications(timeFrame, it))
        }
    }

    /**
     * The missed-call scripts get timeFrame as test_date, on top of the block filters that
     * queryCalls adds.
     */
    fun loadMissedCallsBundle(it: Database, timeFrame: Long): SearchResponse {
        val response = SearchResponse()
        response.count = countMissedCalls(it, timeFrame)
        response.cursor = queryCalls(it, R.raw.missed_calles)
            .bind("test_date", timeFrame, false)
            .fetch(true)
        return response
    }

    /**
     * Returns 0 when the script yields no row.
     */
    fun countMissedCalls(it: Database, timeFrame: Long): Int {
        return queryCalls(it, R.raw.missed_calles_count)
            .bind("test_date", timeFrame, false)
            .fetch(true).use {
                if (it.moveToNext()) {
                    it.getInt(0)
                } else {
                    0
                }
            }
    }

    fun countMissedAsync(callback: ResultCallback2<Int>, timeFrame: Long) {
        // Queued as a write. The Analytics marks bracket the count and the callback.
        database.write {
            Analytics.log("creation script start")
            callback.onResult(countMissedCalls(it, timeFrame))
            Analytics.log("creation script end")
        }
    }

    // Contacts
    fun loadContactIndex(database: Database): ArrayList<ContactIndexEntry> {
        val entries = ArrayList<ContactIndexEntry>()

        // Leading entry that points to the top of the list
        val allEntry = ContactIndexEntry()
        allEntry.firstChar = "*"
        allEntry.rowNumber = 0
        entries.add(allEntry)

        RawQueryBuilder(database, R.raw.all_contacts_with_phone_index)
            .fetch(true)
            .use { cursor ->
                val firstCharIndex = cursor.getColumnIndex("first_char")
                val rowNumberIndex = cursor.getColumnIndex("row_number")
                while (cursor.moveToNext()) {
                    val indexEntry = ContactIndexEntry()
                    indexEntry.firstChar = cursor.getString(firstCharIndex) ?: ""
                    if (!indexEntry.firstChar.isBlank()) {
                        indexEntry.rowNumber = cursor.getInt(rowNumberIndex)
                        entries.add(indexEntry)
                    }
                }
            }

        return entries
    }

    /**
     * Fills the four placeholders of a calls script with SQL fragments, or with "" when a switch
     * is off. Blocking unknown calls inner-joins phones, so only calls whose number belongs to a
     * stored contact remain. Blocking private calls keeps numbers of at least three characters,
     * since LIKE '%___%' needs three of any character. For VIP users, the left join on
     * blocked_regions plus "is null" drops calls from blocked regions.
     */
    private fun queryCalls(it: Database, rawResId: Int) = RawQueryBuilder(it, rawResId)
        .bind("unknown", if (blockModel.unknownCalls) "join phones on calls_2.normalized = phones.normalized" else "", false)
        .bind("private", if (blockModel.privateCalls) "and calls_2.number like '%___%'" else "", false)
        .bind(
            "blockRegions",
            if (vipModel.isVip) "left join blocked_regions br on calls_2.geocoded_location = br.geocoded_location" else "",
            false
        )
        .bind("blockRegionsWhere", if (vipModel.isVip) "and br.geocoded_location is null" else "", false)

    fun searchCount(
        phoneLikeQuery: String,
        nameLikeQuery: String,
        callback: ResultCallback2<SearchResponse>
    ) {

        // Queued as a write. The count and the list get the same phone and name patterns and the
        // same region filter. The private-number filter that queryCalls adds is not bound here.
        database.write { database ->

            val response = SearchResponse()
            // Read once, so both queries agree even if the setting changes in between.
            val useJoin = blockModel.unknownCalls

            val countQuery = RawQueryBuilder(database, R.raw.search_count)
                .bind("phoneLike", phoneLikeQuery, true)
                .bind("nameLike", nameLikeQuery, true)
                .bind("unknown", if (useJoin) "join phones on calls_2.normalized = phones.normalized" else "", false)
                .bind(
                    "blockRegions",
                    if (vipModel.isVip) "left join blocked_regions br on calls_2.geocoded_location = br.geocoded_location" else "",
                    false
                )
                .bind("blockRegionsWhere", if (vipModel.isVip) "and br.geocoded_location is null" else "", false)

            countQuery
                .fetch(true)
                .use {
                    if (it.moveToNext()) {
                        response.count = it.getInt(0)
                    }
                }

            response.cursor = RawQueryBuilder(database, R.raw.search)
                .bind("phoneLike", phoneLikeQuery, true)
                .bind("nameLike", nameLikeQuery, true)
                .bind("unknown", if (useJoin) "join phones on calls_2.normalized = phones.normalized" else "", false)
                .bind(
                    "blockRegions",
                    if (vipModel.isVip) "left join blocked_regions br on calls_2.geocoded_location = br.geocoded_location" else "",
                    false
                )
                .bind("blockRegionsWhere", if (vipModel.isVip) "and br.geocoded_location is null" else "", false)
                .fetch(true)

            callback.onResult(response)
        }
    }

    fun saveContactAsync(
        contactData: ContactData,
        callback: ResultCallback2<ContactEntity>
    ) {
        // The order matters: the contact row must exist so contact.id is set before the names, phones
        // and emails rows point at it.
        database.transaction { database ->
            val contact = ContactEntity()
            contact.name = contactData.name
            contact.phone = contactData.phone

            insertContact(database, contact)
            ContactSync.sync(contactData)

            // Insert name data

            if (contact.name != null) {
                val values = ContentValues()
                values.put("contacts_id", contact.id)
                values.put("data", contact.name)
                database.insert("names", values)
            }

            val phone = contact.phone

            // Insert the contact phone number if present
            if (phone != null) {
                val values = ContentValues()
                values.put("contacts_id", contact.id)
                values.put("data", phone)
                // Stored alongside the typed number, so that calls and lookups can match on the
                // normalized form.
                values.put("normalized", PhoneFormatter.normalize(phone))
                database.insert("phones", values)
            }

            // Insert email to the contact

            if (contactData.email != null) {
                val values = ContentValues()
                values.put("contacts_id", contact.id)
                values.put("data", contactData.email)
                contact.emailId = database.insert("emails", values)
                values.clear()
                values.put("email_id", contact.emailId)
                database.update("contacts", values, "id = " + contact.id, null)
            }

            // Update the contact id at the calls table
            execSql(
                database,
                "update calls_2 set contacts_id = (\n" +
                        "  select contacts.id from contacts\n" +
                        "  join phones p on contacts.id = p.contacts_id\n" +
                        "  where calls_2.normalized = p.normalized and contacts.id = ${contact.id}" +
                        "  ) where exists(select 1 from contacts\n" +
                        "  join phones p on contacts.id = p.contacts_id\n" +
                        "  where calls_2.normalized = p.normalized and contacts.id = ${contact.id})"
            )
            updateScoresTable(database)
            userUpdateService.requestUpdate()
            callback.onResult(contact)
        }
    }

    /**
     * New contacts start with score 0 and default_action 1. The insert's row id becomes contact.id.
     */
    fun insertContact(database: Database, contact: ContactEntity) {
        val values = ContentValues()
        values.put("score", 0)
        values.put("default_action", 1)
        if (contact.name != null) {
            values.put("display_name", contact.name)
        }
        if (contact.phone != null) {
            values.put("phone_number", contact.phone)
        }
        contact.id = database.insert("contacts", values)
    }

    /**
     * Returns 0 if the count query yields no row.
     */
    fun countRows(database: Database, tableName: String): Int {
        val cursor = database.rawQuery("select count(*) from $tableName", null)
        return cursor.use {
            if (cursor.moveToNext()) {
                cursor.getInt(0)
            } else 0
        }
    }

    fun printDatabase() {
    }

    fun loadSummary(callback: ResultCallback2<ContactIndex>) {
        // Reads the count, list cursor and index in one block, so all three come from the same
        // state.
        database.read { database ->

            var contactsCount = 0

            RawQueryBuilder(database, R.raw.all_contacts_with_phone_count)
                .fetch(true)
                .use { cursor ->
                    if (cursor.moveToNext()) {
                        contactsCount = cursor.getInt(0)
                    }
                }

            val response = ContactIndex()
            response.count = contactsCount

            val query = RawQueryBuilder(database, R.raw.all_contacts_with_phone).fetch(true)
            // The cursor is kept already moved to its first row, so the receiver starts on row 0
            // rather than before it. An empty result is closed and reported as a null cursor.
            response.cursor = if (query.moveToNext()) {
                query
            } else {
                query.close()
                null
            }

            response.entries = loadContactIndex(database)
            callback.onResult(response)
        }
    }

    /**
     * Reports how many calls_2 rows and contacts rows exist.
     */
    fun getCounts(callback: ResultCallback2<TableCounts>) {

        database.read { database ->
            val counts = TableCounts()

            counts.callCount = countRows(database, "calls_2")
            counts.contactCount = countRows(database, "contacts")

            callback.onResult(counts)
        }
    }

    fun loadContactAsync(contact: ContactEntity, callback: ResultCallback2<ContactEntity>) {
        database.write {
            loadContactById(contact, callback, it)
        }
    }

    /**
     * Calls back only when the id exists. A missing contact gets no callback at all.
     */
    private fun loadContactById(
        contact: ContactEntity,
        callback: ResultCallback2<ContactEntity>,
        database: Database
    ) {
        val contactMapper = ContactCursorMapper()
        database.query("select *\nfrom contacts where id = " + contact.id).use { cursor ->
            if (cursor.moveToNext()) {
                contactMapper.setCursor(cursor)
                val loadedContact = contactMapper.read(cursor)
                callback.onResult(loadedContact)
            }
        }
    }

    /**
     * Unlike the overload above, this one calls back in every case, with null when no contact has
     * that id.
     */
    fun loadContactAsync(userId: Long, callback: ResultCallback2<ContactEntity?>) {
        database.read {
            it.rawQuery("select * from contacts where id = $userId", null).use {
                callback.onResult(readContact(it))
            }
        }
    }

    /**
     * Reads from the first row, wherever the cursor stands, and gives null for an empty cursor.
     */
    fun readContact(cursor: Cursor): ContactEntity? {
        val mapper = ContactCursorMapper()
        mapper.setCursor(cursor)
        if (cursor.moveToFirst()) {
            return mapper.read(cursor)
        }
        return null
    }

    /**
     * The number is normalized before queuing. The lookup still runs when callback is null.
     */
    fun findContactByPhone(phone: String, callback: ResultCallback2<ContactEntity?>?) {
        val normalizedNumber = PhoneFormatter.normalize(phone)
        database.read {
            callback?.onResult(
                findContactByNumber(it, normalizedNumber)
            )
        }
    }

    /**
     * The get_user_by_short_number script is matched against the normalized number, and the first
     * row is read.
     */
    private fun findContactByNumber(database: Database, shortNumber: String): ContactEntity? {
        val query = RawQueryBuilder(database, R.raw.get_user_by_short_number)
            .bind("number", shortNumber, false)

        query.fetch(true).use {
            return readContact(it)
        }
    }

    fun onModelEvent(event: ModelEvent?) {
    }

    /**
     * Every contact in the list gets the same time frame, missed-call threshold and VIP type.
     */
    fun insertVip(list: ArrayList<ContactEntity>, timeFrame: Int, missedCalls: Int, vipType: Int, callback: ResultCallback2<BlockResult>) {
        database.transaction {
            insertVipList(list, timeFrame, missedCalls, vipType, callback, it)
        }
    }

    private fun insertVipList(
        list: ArrayList<ContactEntity>,
        timeFrame: Int,
        missedCalls: Int,
        vipType: Int,
        callback: ResultCallback2<BlockResult>,
        database: Database
    ) {
        for (contactEntity in list) {
            val values = ContentValues()
            values.put("contacts_id", contactEntity.id)
            values.put("time_frame", timeFrame)
            values.put("missed_calls", missedCalls)
            values.put("type", vipType)
            // CONFLICT_REPLACE makes a row that breaks a unique constraint of vip replace the
            // existing row rather than fail.
            database.insert("vip", SQLiteDatabase.CONFLICT_REPLACE, values)
        }

        // An empty list still ends in this callback.
        callback.onResult(null)
    }

    fun deleteContactAsync(id: Long, callback: ResultCallback2<BlockResult>) {
        database.write {
            deleteContact(this, id, callback, it)
        }
    }

    /** Empties the contacts built from the device, for a build anew; as in deleteContact, blocks outlive them as numbers. */
    fun clearContacts() {
        database.transaction { database ->
            execSql(database, "insert or ignore into blocked_phones(normalized, phone) select normalized, data from phones join blocked_contacts using(contacts_id)")
            // Dependent tables are emptied before contacts, and the provider copies in data and
            // rawContacts are emptied as well.
            for (table in arrayOf("blocked_contacts", "vip", "images", "phones", "names", "emails", "contacts", "data", "rawContacts")) {
                database.delete(table, null, null)
            }
        }
    }

    /**
     * Works in four steps. The contact's blocked numbers are saved as blocked_phones, with "or
     * ignore" skipping numbers already there. Its calls are detached, with contacts_id set to
     * null, so the history stays. Its blocks, VIP rules, phones, names and emails are deleted, and
     * the contact row goes last.
     */
    private fun deleteContact(
        usersDb: UsersDB,
        id: Long,
        callback: ResultCallback2<BlockResult>,
        database: Database
    ) {
        usersDb.execSql(
            database, """
     insert or ignore into blocked_phones(normalized, phone) select normalized, data
     from phones
     join blocked_contacts using(contacts_id)
     where phones.contacts_id =$id
     """.trimIndent()
        )


        usersDb.execSql(database, "update calls_2 set contacts_id = null where contacts_id = $id")

        database.delete("blocked_contacts", "contacts_id=$id", null)
        database.delete("vip", "contacts_id=$id", null)
        database.delete("phones", "contacts_id=$id", null)
        database.delete("names", "contacts_id=$id", null)
        database.delete("emails", "contacts_id=$id", null)
        database.delete("contacts", "id=$id", null)
        userUpdateService.requestUpdate()
        callback.onResult(null)
    }

    fun blockPhoneAsync(contact: ContactEntity, callback: ResultCallback2<BlockResult>?) {
        database.write {
            blockPhone(
                contact,
                callback,
                it
            )
        }
    }

    /**
     * A contact without a phone returns at once, and the callback is not called. Otherwise the
     * normalized and typed forms are stored, and CONFLICT_IGNORE leaves an existing row unchanged
     * when a unique constraint would be broken.
     */
    private fun blockPhone(
        contactEntity: ContactEntity,
        callback: ResultCallback2<BlockResult>?,
        database: Database
    ) {
        val phone = contactEntity.phone ?: return

        val normalizedNumber = PhoneFormatter.normalize(phone)

        val values = ContentValues()
        values.put("normalized", normalizedNumber)
        values.put("phone", phone)
        database.insert("blocked_phones", SQLiteDatabase.CONFLICT_IGNORE, values)

        callback?.onResult(null)
    }

    fun unblockPhoneAsync(phone: String, callback: ResultCallback2<BlockResult>?) {
        database.write {
            unblockPhone(phone, callback, it)
        }
    }

    /**
     * Matches on the normalized form, so "555-1234" and "5551234" remove the same block.
     */
    private fun unblockPhone(
        phone: String,
        callback: ResultCallback2<BlockResult>?,
        database: Database
    ) {
        database.delete(
            "blocked_phones",
            "normalized = ?",
            arrayOf(PhoneFormatter.normalize(phone))
        )
        callback?.onResult(null)
    }

    fun blockContactAsync(
        contactEntity: ContactEntity,
        callback: ResultCallback2<BlockResult>
    ) {
        database.write {
            blockContact(
                contactEntity,
                callback,
                it
            )
        }
    }

    /**
     * Blocking a contact also deletes every VIP rule of that contact.
     */
    private fun blockContact(
        contactEntity: ContactEntity,
        callback: ResultCallback2<BlockResult>,
        database: Database
    ) {
        val values = ContentValues()
        values.put("contacts_id", contactEntity.id)
        database.insert(
            "blocked_contacts",
            SQLiteDatabase.CONFLICT_IGNORE,
            values
        )
        database.delete("vip", "contacts_id=" + contactEntity.id, null)
        callback.onResult(null)
    }

    fun unblockContactAsync(contactsId: Int, callback: ResultCallback2<BlockResult>?) {
        database.write {
            unblockContact(contactsId, callback, it)
        }
    }

    /**
     * Removes only the contact block. Numbers copied into blocked_phones by deleteContact or
     * clearContacts stay blocked.
     */
    private fun unblockContact(
        contactsId: Int,
        callback: ResultCallback2<BlockResult>?,
        database: Database
    ) {
        database.delete("blocked_contacts", "contacts_id = " + contactsId, null)
        callback?.onResult(null)
    }

    /**
     * When the caller's region is "unknown", the callback gets false and nothing is stored.
     * Otherwise the region is added, calls_2 and calls are emptied, and updateCalls copies the
     * call log back from the provider and geocodes the result before the callback gets true.
     */
    fun blockRegionAsync(contactEntity: ContactEntity, callback: ResultCallback2<Boolean>) {
        database.transaction { database ->
            val values = ContentValues()
            val region = PhoneFormatter.regionOf(contactEntity.phone)
            if (region == "unknown") {
                callback.onResult(false)
                return@transaction
            }

            values.put("geocoded_location", region)
            database.insert(
                "blocked_regions",
                SQLiteDatabase.CONFLICT_IGNORE,
                values
            )
            database.delete("calls_2", null, null)
            database.delete("calls", null, null)
            updateCalls(database)
            callback.onResult(true)
        }
    }

    fun deleteRegionAsync(region: String, callback: ResultCallback2<BlockResult>?) {
        database.transaction {
            deleteRegion(region, this, callback, it)
        }
    }

    /**
     * The reverse of blockRegionAsync: the region is removed, and calls_2 and calls are emptied
     * and copied again through updateCalls before the optional callback.
     */
    private fun deleteRegion(
        region: String,
        usersDb: UsersDB,
        callback: ResultCallback2<BlockResult>?,
        database: Database
    ) {
        database.delete(
            "blocked_regions",
            "geocoded_location = ?",
            arrayOf(region)
        )
        database.delete("calls_2", null, null)
        database.delete("calls", null, null)
        usersDb.updateCalls(database)
        if (callback != null) {
            callback.onResult(null)
        }
    }

    /**
     * The three switches choose which kinds of blocks BlockedCallsUpdater applies. The updater
     * gets the callback and the database handle of this read block.
     */
    fun cleanupBlocked(
        blockPhones: Boolean,
        blockRegions: Boolean,
        blockContacts: Boolean,
        callback: ResultCallback2<ArrayList<DuplicateContact>>?
    ) {
        database.read { database ->
            updateBlockedCalls(
                callback,
                blockPhones,
                blockRegions,
                blockContacts,
                database
            )
        }
    }

    private fun updateBlockedCalls(
        callback: ResultCallback2<ArrayList<DuplicateContact>>?,
        blockPhones: Boolean,
        blockRegions: Boolean,
        blockContacts: Boolean,
        database: Database
    ) =
        BlockedCallsUpdater()
            .withCallback(callback)
            .withBlockPhones(blockPhones)
            .withBlockRegions(blockRegions)
            .withBlockContacts(blockContacts)
            .withDatabase(database)
            .run()

    /**
     * Gives the first column of check_any_blocked, or 0 when it returns no row.
     */
    fun getAnyBlocked(callback: ResultCallback2<Int>) {
        database.read { database ->
            RawQueryBuilder(database, R.raw.check_any_blocked).fetch(true).use {
                callback.onResult(if (it.moveToNext()) it.getInt(0) else 0)
            }
        }
    }

    /**
     * The block settings are captured before queuing. flags is a one-element array so that the
     * block can OR bits into it. Example: for a VIP user with private and unknown blocking on, a
     * one-character number adds 8, no matching contact adds 0x10, making 24, and a script value of
     * 1 gives 25.
     */
    fun checkBlocked(phone: String, callback: ResultCallback2<Int>) {
        val blockUnknownNumber = blockModel.unknownCalls
        val blockPrivateNumber = blockModel.privateCalls
        val vip = vipModel.isVip
        val flags = intArrayOf(0)

        // Numbers shorter than two digits are treated as private
        if (vip && blockPrivateNumber && phone.length < 2) {
            flags[0] = flags[0] or 8
        }

        database.read { database ->
            val normalizedNumber = PhoneFormatter.normalize(phone)
            val user = findContactByNumber(database, normalizedNumber)

            // Caller is not a known contact
            if (vip && blockUnknownNumber && user == null) {
                flags[0] = flags[0] or 0x10
            }

            RawQueryBuilder(database, R.raw.check_blocked)
                .bind("normalized", normalizedNumber, true)
                .bind("region", if (vip) PhoneFormatter.regionOf(phone) else "", true)
                .fetch(true)
                .use {
                    if (it.moveToNext()) {
                        flags[0] = flags[0] or it.getInt(0)
                    }
                }
            callback.onResult(flags[0])
        }
    }

    /**
     * The same flag filters both the count and the list, and the list cursor is handed over open.
     */
    fun getBlockCounts(flag: Int, callback: ResultCallback2<SearchResponse>) {
        database.read { database ->
            val response = SearchResponse()

            RawQueryBuilder(database, R.raw.all_blocks_count)
                .bind("flag", flag, false)
                .fetch(true).use { cursor ->
                    if (cursor.moveToNext()) {
                        response.count = cursor.getInt(0)
                    }
                }

            response.cursor = RawQueryBuilder(database, R.raw.all_blocks)
                .bind("flag", flag, false)
                .fetch(true)

            callback.onResult(response)
        }
    }

    // Merger

    fun mergeDuplicatesAsync(
        duplicates: java.util.ArrayList<DuplicateContact>,
        callback: ResultCallback2<BlockResult>?
    ) {
        // Merging is done by DuplicateMerger, which gets the list, the callback and this read
        // block's database handle.
        database.read {
            mergeDuplicates(duplicates, callback, it)
        }
    }

    private fun mergeDuplicates(
        duplicates: java.util.ArrayList<DuplicateContact>,
        callback: ResultCallback2<BlockResult>?,
        database: Database
    ) = DuplicateMerger()
        .withDatabase(database)
        .setContacts(duplicates)
        .withCallback(callback)
        .run()

    // Unmerge. A merge deletes the merged contact but keeps its names/phones/emails rows, whose
    // data_id still names the device's data row (mirrored in data) and so the device contact it came
    // from. Rows of contact X from another device contact than X's own (system_id) were merged in.
    // Rows the app made itself (data_id null), VIP rules and blocks keep no origin and stay.

    private val detailRows = "(select contacts_id, data_id from names union all select contacts_id, data_id" +
        " from phones union all select contacts_id, data_id from emails)"

    /** The contacts merged into contact [contactId]: id -1 (no contact of their own), contactId the device contact. */
    fun loadMergedContacts(contactId: Long, callback: ResultCallback2<ArrayList<ContactEntity>>) {
        database.read { database ->
            val result = ArrayList<ContactEntity>()
            // For each detail row of the contact, the row is followed through data_id to its
            // device contact. Rows of the contact's own system_id are skipped, and "is not" also
            // lets everything through when system_id is null. One entry is built per device
            // contact: its largest display_name and its first phone by phones id. Entries are
            // ordered by the lowest data _id. id keeps its default, and only contactId, name and
            // phone are set.
            database.rawQuery(
                "select d.contact_id, max(d.display_name), (select p.data from phones p join data pd on pd._id = p.data_id" +
                    " where pd.contact_id = d.contact_id order by p.id limit 1) from contacts c" +
                    " join $detailRows r on r.contacts_id = c.id join data d on d._id = r.data_id" +
                    " where c.id = ? and d.contact_id is not c.system_id group by d.contact_id order by min(d._id)",
                arrayOf(contactId.toString())
            ).use {
                while (it.moveToNext()) {
                    val contact = ContactEntity()
                    contact.contactId = it.getLong(0)
                    contact.name = it.getString(1)
                    contact.phone = it.getString(2)
                    result.add(contact)
                }
            }
            callback.onResult(result)
        }
    }

    /** Gives each of [contacts] (from loadMergedContacts) its own contact again, with its rows and calls. */
    fun unmerge(contacts: ArrayList<ContactEntity>, callback: ResultCallback2<BlockResult>?) {
        database.transaction { database ->
            for (contact in contacts) {
                // Example: contact 7 (system_id 100) took in device contact 200. Splitting
                // contactId 200 finds holders [7], gives 200 its own contact (say id 12), and
                // moves the rows whose data belongs to 200 from 7 to 12.
                val systemId = contact.contactId
                val holders = ArrayList<Long>()
                database.rawQuery(
                    "select distinct r.contacts_id from $detailRows r join data d on d._id = r.data_id where d.contact_id = ?",
                    arrayOf(systemId.toString())
                ).use { while (it.moveToNext()) holders.add(it.getLong(0)) }
                // A later build may have made the contact again (empty); then its rows go back to it.
                execSql(
                    database, "insert or ignore into contacts(system_id, display_name)" +
                        " select contact_id, max(display_name) from data where contact_id = ? group by contact_id", arrayOf(systemId)
                )
                val id = database.rawQuery("select id from contacts where system_id = ?", arrayOf(systemId.toString()))
                    .use { it.moveToFirst(); it.getLong(0) }
                // The split contact is taken out so that only the contacts it leaves are treated
                // as holders.
                holders.remove(id)
                for (table in arrayOf("names", "phones", "emails")) {
                    execSql(database, "update $table set contacts_id = ? where data_id in (select _id from data where contact_id = ?)", arrayOf(id, systemId))
                }
                // Its device photos, as update_images links them.
                execSql(
                    database, "insert or ignore into images(contacts_id, data, file_size) select distinct ?, k.hash, k.file_size" +
                        " from imagesKeys k join data d on d.photo_uri = k.uri or d.photo_thumb_uri = k.uri where d.contact_id = ?", arrayOf(id, systemId)
                )
                for (holder in holders) {
                    // A call goes back when its number is the split contact's and no longer the holder's.
                    execSql(
                        database, "update calls_2 set contacts_id = ? where contacts_id = ? and normalized in" +
                            " (select normalized from phones where contacts_id = ?) and normalized not in" +
                            " (select normalized from phones where contacts_id = ? and normalized is not null)", arrayOf(id, holder, id, holder)
                    )
                    // Removes from the holder the photos the split contact now has, unless the
                    // photo is still one of the holder's own device photos.
                    execSql(
                        database, "delete from images where contacts_id = ? and data in (select data from images where contacts_id = ?)" +
                            " and data not in (select k.hash from imagesKeys k join data d on d.photo_uri = k.uri or d.photo_thumb_uri = k.uri" +
                            " join contacts c on c.system_id = d.contact_id where c.id = ?)", arrayOf(holder, id, holder)
                    )
                }
                // Phone, email and photo that are no longer the contact's own are chosen again as build_2 and
                // update_images choose them; the score counts its calls.
                for (changed in holders + id) {
                    execSql(
                        database, "update contacts set phone_number = (select p.data from phones p left join data d on d._id = p.data_id" +
                            " where p.contacts_id = contacts.id order by d.is_primary desc, p.id limit 1) where id = ? and (phone_number is null" +
                            " or phone_number not in (select data from phones where contacts_id = contacts.id and data is not null))", arrayOf(changed)
                    )
                    execSql(
                        database, "update contacts set email_id = (select e.id from emails e left join data d on d._id = e.data_id" +
                            " where e.contacts_id = contacts.id order by d.is_primary desc, e.id limit 1) where id = ? and (email_id is null" +
                            " or email_id not in (select id from emails where contacts_id = contacts.id))", arrayOf(changed)
                    )
                    execSql(
                        database, "update contacts set image = (select i.data from images i where i.contacts_id = contacts.id" +
                            " order by i.file_size desc limit 1) where id = ? and (image is null" +
                            " or image not in (select data from images where contacts_id = contacts.id))", arrayOf(changed)
                    )
                    // The score is recounted in every case, from the calls each contact now has.
                    execSql(database, "update contacts set score = (select count(*) from calls_2 where contacts_id = contacts.id) where id = ?", arrayOf(changed))
                }
            }
            callback?.onResult(null)
        }
    }

    // Saving operations

    fun saveImage(userId: Long, contactData: ContactData, callback: ImageSaveListener) {
        database.write {
            saveContactImage(contactData, this, userId, callback, it)
        }
    }

    private fun saveContactImage(
        contactData: ContactData,
        usersDb: UsersDB,
        userId: Long,
        callback: ImageSaveListener,
        database: Database
    ) {
        if (contactData.contactId != -1L) {
            usersDb.insertImage(database, userId, contactData.contactId, 0)
            callback.onSuccess()
        } else if (contactData.path != null) {
            ImageSaver()
                .setPath(contactData.path)
                .setCallback(object : ImageSaver.Callback {
                    override fun onSuccess(imageId: Int, fileSize: Long) {
                        usersDb.insertImage(
                            database,
                            userId,
                            imageId.toLong(),
                            fileSize
                        )
                        callback.onSuccess()
                    }

                    override fun onFailure() {
                        callback.onFailure()
                    }
                })
                .self()
                .saveImage()
        } else {
            ErrorReporter.report(Error("Error saving contact image $userId $contactData"))
            callback.onFailure()
        }
    }

    /**
     * "or ignore" keeps an existing images row, while the contact's current image is set to this
     * id either way.
     */
    private fun insertImage(database: Database, userId: Long, imageId: Long, fileSize: Long) {
        execSql(database, "insert or ignore into images(contacts_id, data, file_size) values($userId,$imageId,$fileSize)")
        execSql(database, "update contacts set image = $imageId where id = $userId")
    }

    fun loadImagesAsync(userId: Long, callback: ResultCallback2<java.util.ArrayList<Long>>) {
        database.read {
            loadImages(userId, callback, it)
        }
    }

    /**
     * Returns every image value stored for the contact, in the order the query returns them.
     */
    private fun loadImages(
        userId: Long,
        callback: ResultCallback2<java.util.ArrayList<Long>>,
        database: Database
    ) {
        val result = java.util.ArrayList<Long>()

        database.rawQuery("select data from images where contacts_id = $userId", null).use {
            while (it.moveToNext()) {
                val data = it.getLong(0)
                result.add(data)
            }
        }

        callback.onResult(result)
    }

    // detail items

    fun addAlternative(
        userId: Long,
        mimeType: MimeType,
        data: String,
        callback: ResultCallback2<BlockResult?>?
    ) {
        database.read {
            saveDetailItem(data, mimeType, userId, callback, it)
        }
    }

    /**
     * DataWriter gets the text, kind and contact id, and reports through the optional callback.
     */
    private fun saveDetailItem(
        data: String,
        mimeType: MimeType,
        userId: Long,
        callback: ResultCallback2<BlockResult?>?,
        database: Database
    ) {
        val writer = DataWriter()
            .withDatabase(database)
            .withData(data)
            .withMimeType(mimeType)
            .withContactId(userId)
            .withCallback(callback)
        writer.run()

    }

    /**
     * An email is linked by its row id, while any other kind stores its text in the contact column
     * named by the MimeType. The text is bound as an argument.
     */
    fun updateData(data: DataItem, userId: Long) {
        database.write { database ->
            if (data.mimeType == MimeType.EMAIL) {
                execSql(database, "update contacts set email_id = ${data.id} where id = $userId")
            } else {
                execSql(
                    database,
                    "update contacts set ${data.mimeType.columnName} = ? where id = $userId",
                    arrayOf<Any?>(data.value)
                )
            }
        }
    }

    fun getAlternatives(
        userId: Long,
        mimeType: MimeType,
        callback: ResultCallback2<java.util.ArrayList<DataItem>>
    ) {
        database.read {
            loadDetails(
                mimeType,
                userId,
                callback,
                it
            )
        }
    }

    /**
     * Reads the table named by the MimeType. Empty values are skipped, as are items equal under
     * DataItem.equals to one already added.
     */
    private fun loadDetails(
        mimeType: MimeType,
        userId: Long,
        callback: ResultCallback2<java.util.ArrayList<DataItem>>,
        database: Database
    ) {
        val result = java.util.ArrayList<DataItem>()
        database.rawQuery("select data, id from ${mimeType.tableName} where contacts_id = $userId", null).use {
            if (it.moveToFirst()) {
                do {
                    val dataItem = DataItem(it.getString(0), mimeType, it.getInt(1))
                    if (!TextUtils.isEmpty(dataItem.value) && !result.contains(dataItem)) {
                        result.add(dataItem)
                    }
                } while (it.moveToNext())
            }
        }

        callback.onResult(result)
    }

    fun loadEmailAsync(rawId: Long, callback: ResultCallback2<String?>) {
        database.read {
            loadEmail(
                rawId,
                callback,
                it
            )
        }
    }

    /**
     * rawId is the emails row id, and null comes back when no such row exists.
     */
    private fun loadEmail(rawId: Long, callback: ResultCallback2<String?>, database: Database) {
        database.rawQuery("select data from emails where id = $rawId", null).use {
            if (it.moveToNext()) {
                callback.onResult(it.getString(0))
            } else {
                callback.onResult(null)
            }
        }
    }

    fun updateAlternative(data: DataItem, isNew: Boolean, userId: Long, callback: ResultCallback2<BlockResult?>) {
        database.read {
            updateDataRow(data, isNew, this, userId, callback, it)
        }
    }

    /**
     * Updates the row's text, and for a phone also its normalized form, so calls still match it.
     * When isNew is set, the contact's own column is then pointed at this item through
     * updateContactData.
     */
    private fun updateDataRow(
        dataItem: DataItem,
        isNew: Boolean,
        usersDb: UsersDB,
        userId: Long,
        callback: ResultCallback2<BlockResult?>,
        database: Database
    ) {
        val values = ContentValues()
        values.put("data", dataItem.value)
        if (dataItem.mimeType == MimeType.PHONE) {
            values.put("normalized", PhoneFormatter.normalize(dataItem.value))
        }
        database.update(
            dataItem.mimeType.tableName,
            values,
            "id = " + dataItem.id,
            null
        )
        if (isNew) {
            usersDb.updateContactData(database, dataItem, userId)
        }
        callback.onResult(null)
    }

    fun deleteAlternative(data: DataItem, callback: ResultCallback2<BlockResult>?) {
        database.read {
            deleteDataItem(data, this, callback, it)
        }
    }

    private fun deleteDataItem(data: DataItem, usersDb: UsersDB, callback: ResultCallback2<BlockResult>?, database: Database) {
        val tableName = data.mimeType.tableName
        usersDb.logger.log("deleting", data, data.id)
        if (data.mimeType != MimeType.NAME) {
            // A deleted own phone or email gives way to the contact's next one, as a first one added becomes its own.
            val column = data.mimeType.columnName
            // Must run before the delete, because the subquery finds the contact through the row
            // being removed. Only a contact whose current value equals the deleted one changes.
            // Example: phones 4 "A" and 6 "B", with phone_number "A"; deleting 4 sets phone_number
            // to "B", and to null if no other phone remains.
            database.execSQL("update contacts set $column = (select ${if (data.mimeType == MimeType.EMAIL) "id" else "data"} from $tableName" +
                " where contacts_id = contacts.id and id != ? order by id limit 1) where id = (select contacts_id from $tableName where id = ?) and $column = ?",
                arrayOf(data.id, data.id, if (data.mimeType == MimeType.EMAIL) data.id else data.value))
        }
        val delete = database.delete(tableName, "id = ${data.id}", null)
        usersDb.logger.log("deleted", delete)
        callback?.onResult(null)
    }

    /**
     * Points one column of contact id at the item, through the column that the MimeType names.
     */
    fun updateContactData(database: Database, data: DataItem, id: Long) {
        val values = ContentValues()
        if (data.mimeType == MimeType.EMAIL) {
            // An email is linked by its row id (email_id), as in updateData, not by its text.
            values.put(data.mimeType.columnName, data.id)
        } else {
            values.put(data.mimeType.columnName, data.value)
        }
        database.update("contacts", values, "id = $id", null)
    }

    // Default action and slots

    fun setDefaultAction(action: Int, userId: Long) {
        database.write {
            updateDefaultAction(userId, this, action, it)
        }
    }

    /**
     * A userId of 0 applies the action to every contact; any other id changes only that contact.
     */
    private fun updateDefaultAction(userId: Long, usersDb: UsersDB, action: Int, database: Database) {
        if (userId == 0L) {
            usersDb.execSql(database, "update contacts set default_action = $action")
        } else {
            usersDb.execSql(database, "update contacts set default_action = $action where id = $userId")
        }
    }

    fun getSlot(userId: Long, callback: ResultCallback2<Int>) {
        database.read {
            loadSlot(userId, callback, it)
        }
    }

    /**
     * Gives -1 both when no contact has that id and when its slot is null.
     */
    private fun loadSlot(userId: Long, callback: ResultCallback2<Int>, database: Database) {
        database.rawQuery("select slot from contacts where id = $userId", null).use { with(it) {
            if (moveToNext()) {
                val slotNumber = if (isNull(0)) {
                    -1
                } else {
                    getInt(0)
                }
                callback.onResult(slotNumber)
            } else {
                callback.onResult(-1)
            }
        } }
    }

    fun updateSlot(userId: Long, slot: Int, callback: ResultCallback2<BlockResult?>) {
        database.write {
            updateSlotById(
                this,
                slot,
                userId,
                callback,
                it
            )
        }
    }

    /**
     * Sets the slot of one contact, then calls back with a null result.
     */
    private fun updateSlotById(usersDb: UsersDB, slot: Int, userId: Long, callback: ResultCallback2<BlockResult?>, database: Database) {
        usersDb.execSql(database, "update contacts set slot = $slot where id = $userId")
        callback.onResult(null)
    }

    fun updateAllSlots(slot: Int, callback: ResultCallback2<BlockResult?>) {
        database.write {
            updateAllSlotsStatic(this, slot, callback, it)
        }
    }

    /**
     * Without a where clause, every contact gets this slot.
     */
    private fun updateAllSlotsStatic(usersDb: UsersDB, slot: Int, callback: ResultCallback2<BlockResult?>, database: Database) {
        usersDb.execSql(database, "update contacts set slot = $slot")
        callback.onResult(null)
    }

    // SQLite Composite operations

    fun execSql(database: Database, sql: String, args: Array<Any?> = arrayOf()) {
        logger.log(sql, args)
        database.execSQL(sql, args)
    }
}
