/*
 * Keeps an SDK's tracking data in one SQLite database: events, per-name event counts, screen
 * windows, sessions, navigation flows, a single config row and three tables that limit how often
 * an event name is recorded. AgentDatabase is a lazily created singleton, and every operation goes
 * through getDatabase(). That call lazily builds one DatabaseConnection, whose own getDatabase()
 * probes AgentConfig and reopens through AgentDatabaseHelper when the probe fails. Writers insert
 * rows with an open end marker and update methods later stamp the end time; finders return only
 * closed or pending rows and recompute durations in seconds; delete methods remove handled rows by
 * id. The class reads and writes shared Config fields (sessionId, currentFlowId, flowCount,
 * eventDates and the two fired flags), and most methods catch and log every exception instead of
 * throwing.
 */
package com.talvonix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Package-private; callers reach it only through getInstance(), and the unique-event helpers call
 * back into the same instance through getInstance() rather than this.
 */
class AgentDatabase {

    /**
     * Assigned on the first getInstance() call and never reset in this class, so all callers share
     * one connection and one sessionId.
     */
    private static AgentDatabase instance;
    /**
     * Fully qualified class name, used as the log tag by every Logger call here, including those
     * in the inner DatabaseConnection.
     */
    private String tag;
    /**
     * Read from Config once, when the class initialises. It is passed to SQLiteOpenHelper and
     * saved to PrefStore. Raising it makes the helper run onUpgrade, which drops and recreates all
     * nine tables.
     */
    public static final int databaseVersion = Config.getInstance().dbVersion;
    /**
     * Key of the current AgentSession row. It stays "-1" until addSession generates a real id, so
     * an updateSession call before that targets sessionId "-1".
     */
    private String sessionId = "-1";
    /**
     * Created on first use inside the synchronized getDatabase(), then reused for the rest of the
     * object's life.
     */
    private DatabaseConnection connection;

    /**
     * Private, so getInstance() is the only way to get an instance.
     */
    private AgentDatabase() {
        tag = AgentDatabase.class.getName();
    }


    /**
     * Lazy singleton accessor; the instance is created on the first call and the same object is
     * returned afterwards.
     */
    public static AgentDatabase getInstance() {
        if (instance == null) {
            instance = new AgentDatabase();
        }

        return instance;
    }

    /**
     * eventId is the autoincrement key that deleteEvent uses. eend defaults to 0, which marks an
     * open event: updateEvent fills it and findAllEvent selects only rows with eend > 0.
     */
    private static void createEventTable(SQLiteDatabase writable) {
        writable.execSQL("create table AgentEvent (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount integer DEFAULT 0, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * No primary key or unique constraint, so one row per name holds only if callers insert
     * through addEventMap once (count 1) and use updateEventCount afterwards.
     */
    private static void createEventCountInfoTable(SQLiteDatabase writable) {
        writable.execSQL("create table AgentEventCountInfo (ename text,ecount integer DEFAULT 0,etype tetx);");
    }

    /**
     * flowId is the autoincrement key read back by addFlow. ftime is compared against
     * Config.flowExpiryTime in findAllFlow.
     */
    private static void createFlowTable(SQLiteDatabase writable) {
        writable.execSQL("create table AgentFlow (flowId integer primary key autoincrement, fcontent text, ftime integer DEFAULT 0);");
    }


    /**
     * The first call builds the connection, which opens a helper, gets a writable database and
     * records the schema version in PrefStore; later calls share it.
     */
    private synchronized DatabaseConnection getDatabase() {
        // The null check runs under the method's lock, so two threads entering at once still build
        // only one DatabaseConnection.
        if (connection == null) {
            // Config.appContext must already be set before the first database call, because the
            // helper opens the file "PepperAgent.db" with that context.
            connection = new DatabaseConnection(Config.getInstance().appContext, "PepperAgent.db");
        }
        return connection;
    }

    /**
     * Meant to hold one row. saveConfig updates every row and inserts only when none exist, and
     * loadConfig reads only the first row. A new column must be added here, in both parts of
     * saveConfig and in loadConfig.
     */
    private static void createConfigTable(SQLiteDatabase writable) {
        writable.execSQL("create table AgentConfig (id integer primary key autoincrement, user_id text, log_upload_url text, referrer text,  gaid text, installSource text, installTime text, install_e long DEFAULT -1, calledBrowser INTEGER DEFAULT 0, fcmToken text, uninstallFlag INTEGER DEFAULT 0 , sendFcmtrue INTEGER DEFAULT 0 ,deepLinkFlag INTEGER DEFAULT 0,isEventAlreadyFired INTEGER DEFAULT 0 ,channelId integer , campaignId integer, paid integer, clickId text, name text, ecount integer, ecount_counting integer, ecount_computing integer, ecount_unique integer, ecount_unique_cus integer, ecount_unique_per integer, event_count_revenue integer, custom_one text, custom_two text, custom_three text, custom_four text, custom_five text, isEventpermFired INTEGER DEFAULT 0, isFraud INTEGER DEFAULT 0,fingerprintId text,publisher text,opentime long DEFAULT -1,isfirstlaunch INTEGER DEFAULT 0,sdk_shtdown text,regUploadUrl text,Base_url text ,reinstall INTEGER DEFAULT -1,assists text,sdkstatus INTEGER DEFAULT 0,Base_url_update text);");
    }

    /**
     * No primary key. sessionId comes from ApiClient.generateSessionId(). send defaults to 0,
     * meaning open: findAllSession returns only send > 0, and addSession purges rows whose sstart
     * or send is still <= 0.
     */
    private static void createSessionTable(SQLiteDatabase writable) {

        writable.execSQL("create table AgentSession (sessionId text, sdate text, stime text, sduration integer DEFAULT 0, sstart integer DEFAULT 0, send integer DEFAULT 0, session_e long DEFAULT 0);");
    }

    /**
     * status 1 marks a row as pending for findAllUniqueEvent, and unsetUniqueEvents resets every
     * row to 0. Unlike AgentEvent, ecount is declared text, and findAllUniqueEvent reads it back
     * as an int.
     */
    private static void createUniqueEventTable(SQLiteDatabase writable) {

        writable.execSQL("create table AgentEventUnique (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount text, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * Same layout as AgentEventUnique. It is filled by checkUniqueEventDbCus, whose repeat check
     * compares the edate and etime strings against an interval in seconds rather than against the
     * date alone.
     */
    private static void createUniqueEventCusTable(SQLiteDatabase writable) {

        writable.execSQL("create table AgentEventUniqueCus (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount text, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * Same layout as AgentEventUnique. It is filled by checkUniqueEventDbPer, which uses the same
     * date logic as checkUniqueEventDb but is also gated by Config.isEventPermFired.
     */
    private static void createUniqueEventPerTable(SQLiteDatabase writable) {

        writable.execSQL("create table AgentEventUniquePer (eventId integer primary key autoincrement, ename text, edate text, etime text, ecount text, eparams text, eduration integer DEFAULT 0, estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);");
    }

    /**
     * wend defaults to 0 for an open window. updateWindow closes it, findAllWindow returns rows
     * with wend > 0, and deleteWindow removes a row by windowId.
     */
    private static void createWindowTable(SQLiteDatabase writable) {
        writable.execSQL("create table AgentWindow (windowId integer primary key autoincrement, wname text, wreferer text, wdate text, whour text, wduration integer DEFAULT 0, wstart integer DEFAULT 0, wend integer DEFAULT 0);");
    }

    /**
     * Stamps the end time on the current session row, which makes it visible to findAllSession
     * because that query requires send > 0.
     */
    void updateSession(long sessionEnd) {
        try {
            DatabaseConnection connection = this.getDatabase();
            // Copies the id into Config before the update, so Config names the session being
            // closed even if the update then fails.
            Config.getInstance().sessionId = this.sessionId;
            connection.getDatabase().execSQL("update AgentSession set send = ? where sessionId = ?", new Object[]{sessionEnd, this.sessionId});
        } catch (Exception e) {
            Logger.e(this.tag, "updateSession Exception = Couldn\'t update Session = ", e);
        }
    }

    /**
     * Stores one event occurrence and then keeps AgentEventCountInfo in step. Example: count 1
     * inserts a count row with 1; a later call with count 3 overwrites that row's ecount with 3.
     * If the insert throws, the count table is not touched.
     */
    void addEvent(EventInfo eventInfo) {
        try {
            DatabaseConnection connection = this.getDatabase();
            // params.toString() stores the JSON array as text, which the finders parse back with
            // new JSONArray. A null params throws before the insert and is only logged.
            connection.getDatabase().execSQL("insert into AgentEvent(ename, edate, etime, ecount, eparams, eduration, estart, eend, event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?)", new Object[]{eventInfo.name, eventInfo.date, eventInfo.time, eventInfo.count, eventInfo.params.toString(), eventInfo.duration, eventInfo.start, eventInfo.end, eventInfo.eventTime, eventInfo.type});
            // Count 1 is taken as the first occurrence of the name and gets a new count row. Any
            // other count updates the existing row, and that update changes nothing if no row
            // exists for the name.
            if (eventInfo.count == 1) {
                AgentDatabase.getInstance().addEventMap(eventInfo);
            } else {
                AgentDatabase.getInstance().updateEventCount(eventInfo);
            }

        } catch (Exception e) {
            Logger.e(this.tag, "addEvent - Couldn't add event", e);
        }

    }

    void addFlow(FlowEntry flowEntry) {
        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("insert into AgentFlow(fcontent, ftime) values(?,?)", new Object[]{flowEntry.flowPath, flowEntry.timestamp});
            // last_insert_rowid() is scoped to the connection, so it returns the flowId just
            // inserted as long as getDatabase() hands back the same SQLiteDatabase for both
            // statements.
            Cursor cursor = connection.getDatabase().rawQuery("select last_insert_rowid()", null);
            if (cursor.moveToFirst()) {
                // Exposes the new row's id, so a later deleteFlowById can remove this exact flow.
                Config.getInstance().currentFlowId = cursor.getInt(0);
            }
            cursor.close();
            Logger.e(this.tag, "addFlow Flow = " + flowEntry);
            // Incremented only after the insert and the id lookup both succeed; any exception
            // above skips it.
            Config.getInstance().flowCount = Config.getInstance().flowCount + 1;
        } catch (Exception e) {
            Logger.e(this.tag, "addFlow Exception = ", e);
        }

    }

    /**
     * Removes exactly one AgentFlow row, the one whose flowId equals the flowId argument.
     */
    void deleteFlowById(FlowEntry flowEntry, int flowId) {

        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("delete from AgentFlow where flowId = ?", new Object[]{flowId});
        } catch (Exception e) {
            Logger.e(this.tag, "deleteFlow2 Exception = ", e);
        }
    }

    /**
     * Closes every open row (eend <= 0) with this name in one statement. Example: two open rows
     * for the same name both get eventEnd; rows already closed keep their earlier end.
     */
    void updateEvent(String eventName, long eventEnd) {
        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("update AgentEvent set eend = ? where ename = ? and eend <= 0", new Object[]{eventEnd, eventName});
        } catch (Exception e) {
            Logger.e(this.tag, "updateEvent Exception = ", e);
        }

    }

    /**
     * Deletes one row per statement with no transaction. deleteEvent catches its own failures, so
     * one failed delete does not stop the loop. A null or empty list does nothing.
     */
    void deleteEvents(List<EventInfo> eventInfos) {
        try {
            if (eventInfos != null && !eventInfos.isEmpty()) {
                Iterator<EventInfo> iterator = eventInfos.iterator();

                while (iterator.hasNext()) {
                    EventInfo event = iterator.next();
                    this.deleteEvent(event);
                }

            }
        } catch (Exception e) {
            Logger.e(this.tag, "deleteEvents Exception = ", e);

        }

    }

    /**
     * Returns every count row without filtering. On failure the list holds the rows read before
     * the exception, or is empty.
     */
    List<EventInfo> findAllEventCount() {
        List<EventInfo> events = new ArrayList<>();

        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventCountInfo", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EventInfo event = new EventInfo();
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.type = cursor.getString(cursor.getColumnIndex("etype"));
                    events.add(event);

                }
                cursor.close();
            }

        } catch (Exception e) {
            Logger.e(this.tag, "findAllEventCount - Exception = ", e);
        }
        return events;
    }


    /**
     * Besides deleting the row, this points Config.sessionId at the deleted session's id. Rows
     * sharing that sessionId are all removed.
     */
    void deleteSession(SessionData session) {

        try {
            DatabaseConnection connection = this.getDatabase();
            Logger.e(this.tag, "deleteSession id = " + session.sessionId);
            Config.getInstance().sessionId = session.sessionId;
            connection.getDatabase().execSQL("delete from AgentSession where sessionId = ?", new Object[]{session.sessionId});
        } catch (Exception e) {
            Logger.e(this.tag, "deleteSession Exception = Couldn\'t delete session = ", e);
        }

    }

    /**
     * Upsert of the single config row: update every row first, and insert only when the update
     * matched nothing, which happens when the table is empty.
     */
    public void saveConfig(Config config) {
        try {
            // Converted to 1 or 0 by hand; loadConfig turns any stored value other than 1 back
            // into false.
            int calledBrowser = config.calledBrowser ? 1 : 0;
            DatabaseConnection connection = this.getDatabase();
            ContentValues values = new ContentValues();
            values.put("user_id", config.userId);
            values.put("log_upload_url", config.logUploadUrl);
            values.put("referrer", config.referrer);
            values.put("gaid", config.advertisingId);
            values.put("installSource", config.installSource);
            values.put("installTime", config.installTime);
            values.put("install_e", config.installEpoch);
            values.put("calledBrowser", calledBrowser);
            values.put("fcmToken", config.fcmToken);
            values.put("uninstallFlag", config.uninstallFlag);
            values.put("sendFcmtrue", config.fcmTokenSent);
            values.put("deepLinkFlag", config.deepLinkFlag);
            values.put("isEventAlreadyFired", config.isEventAlreadyFired);
            values.put("channelId", config.channelId);
            values.put("campaignId", config.campaignId);
            values.put("paid", config.paid);
            values.put("clickId", config.clickId);
            values.put("name", config.name);
            values.put("ecount", config.ecount);
            values.put("ecount_counting", config.ecountCounting);
            values.put("ecount_computing", config.ecountComputing);
            values.put("ecount_unique", config.ecountUnique);
            values.put("ecount_unique_cus", config.ecountUniqueCus);
            values.put("ecount_unique_per", config.ecountUniquePer);
            values.put("event_count_revenue", config.eventCountRevenue);
            values.put("custom_one", config.customOne);
            values.put("custom_two", config.customTwo);
            values.put("custom_three", config.customThree);
            values.put("custom_four", config.customFour);
            values.put("custom_five", config.customFive);
            values.put("isEventpermFired", config.isEventPermFired);
            values.put("isFraud", config.isFraud);
            values.put("fingerprintId", config.fingerprintId);
            values.put("publisher", config.publisher);
            values.put("opentime", config.openTime);
            values.put("isfirstlaunch", config.isFirstLaunch);
            values.put("sdk_shtdown", config.sdkShutdown);
            values.put("regUploadUrl", config.regUploadUrl);
            values.put("Base_url", config.baseUrl);
            values.put("reinstall", config.reinstall);
            values.put("assists", config.assists);
            values.put("sdkstatus", config.sdkStatus);
            values.put("Base_url_update", config.baseUrlUpdate);
            // A null where clause updates all rows, so after the first insert every later save
            // overwrites that row in place.
            int updated = connection.getDatabase().update("AgentConfig", values, null, null);
            if (updated == 0) {
                // Values are bound in the same order as the column list, so adding, removing or
                // reordering a column means editing both lists together. The lowercase
                // "calledbrowser" works because SQLite column names are case-insensitive.
                connection.getDatabase().execSQL("insert into AgentConfig(user_id, log_upload_url, referrer, gaid, installSource, installTime , install_e, calledbrowser, fcmToken, uninstallFlag, sendFcmtrue,deepLinkFlag,isEventAlreadyFired,channelId,campaignId,paid,clickId,name,ecount,ecount_counting,ecount_computing,ecount_unique,ecount_unique_cus,ecount_unique_per,event_count_revenue,custom_one,custom_two,custom_three,custom_four,custom_five,isEventpermFired,isFraud,fingerprintId,publisher,opentime,isfirstlaunch,sdk_shtdown,regUploadUrl,Base_url,reinstall,assists,sdkstatus,Base_url_update) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{config.userId, config.logUploadUrl, config.referrer, config.advertisingId, config.installSource, config.installTime, config.installEpoch, calledBrowser, config.fcmToken, config.uninstallFlag, config.fcmTokenSent, config.deepLinkFlag, config.isEventAlreadyFired, config.channelId, config.campaignId, config.paid, config.clickId, config.name, config.ecount, config.ecountCounting, config.ecountComputing, config.ecountUnique, config.ecountUniqueCus, config.ecountUniquePer, config.eventCountRevenue, config.customOne, config.customTwo, config.customThree, config.customFour, config.customFive, config.isEventPermFired, config.isFraud, config.fingerprintId, config.publisher, config.openTime, config.isFirstLaunch, config.sdkShutdown, config.regUploadUrl, config.baseUrl, config.reinstall, config.assists, config.sdkStatus, config.baseUrlUpdate});
            }
        } catch (Exception e) {
            Logger.e(this.tag, "saveConfig Exception = ", e);
        }

    }

    /**
     * Adds a count row for the name without checking for one already there. Calling it twice for
     * the same name gives two rows, and updateEventCount then sets both.
     */
    void addEventMap(EventInfo eventInfo) {

        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("insert into AgentEventCountInfo(ename, etype, ecount) values(?,?,?)", new Object[]{eventInfo.name, eventInfo.type, eventInfo.count});
        } catch (Exception e) {
            Logger.e(this.tag, "addEventMap - Couldn\'t add event", e);
        }

    }


    /**
     * flowEntry.count holds the flowId, because findAllFlow copies the flowId column into count.
     * An entry built elsewhere must carry the row id in that field.
     */
    void deleteFlow(FlowEntry flowEntry) {
        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("delete from AgentFlow where flowId = ?", new Object[]{flowEntry.count});
        } catch (Exception e) {
            Logger.e(this.tag, "deleteFlow Exception = ", e);
        }
    }

    /**
     * Stores the resumed screen as an open window; updateWindow closes it on pause.
     */
    void addWindow(ActivityRecord window) {
        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("insert into AgentWindow(wname, wreferer, wdate, whour, wduration, wstart, wend) values(?,?,?,?,?,?,?)", new Object[]{window.name, window.referer, window.date, window.hour, window.duration, window.start, window.end});
        } catch (Exception e) {
            Logger.e(this.tag, "addWindow Exception = ", e);
        }
    }

    /**
     * Closes every open row (wend <= 0) with this name. Windows already closed keep their end
     * time, so calling it twice for the same name does not move the first end.
     */
    void updateWindow(String windowName, long windowEnd) {

        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("update AgentWindow set wend = ? where wname = ? and wend <= 0", new Object[]{windowEnd, windowName});
        } catch (Exception e) {
            Logger.e(this.tag, "updateWindow Exception = ", e);
        }
    }

    /**
     * This loop has no try of its own; deleteFlow catches and logs each failure, so the remaining
     * entries are still processed.
     */
    void deleteFlows(List<FlowEntry> flowEntries) {
        if (flowEntries != null && !flowEntries.isEmpty()) {
            Iterator<FlowEntry> iterator = flowEntries.iterator();

            while (iterator.hasNext()) {
                FlowEntry flowEntry = iterator.next();
                this.deleteFlow(flowEntry);
            }

        }
    }

    /**
     * Returns flows whose ftime is strictly below Config.flowExpiryTime. Example: with 5000, a row
     * at 4999 is returned and one at 5000 is not.
     */
    List<FlowEntry> findAllFlow() {
        List<FlowEntry> flowEntries = new ArrayList<>();
        try {
            DatabaseConnection connection = this.getDatabase();
            // The limit is bound as text, but ftime has integer affinity, so SQLite converts the
            // argument and compares the values as numbers.
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentFlow where ftime < ?", new String[]{String.valueOf(Config.getInstance().flowExpiryTime)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FlowEntry flow = new FlowEntry();
                    // The row id goes into count, and deleteFlow later reads it back from that
                    // field.
                    flow.count = cursor.getInt(cursor.getColumnIndex("flowId"));
                    flow.flowPath = cursor.getString(cursor.getColumnIndex("fcontent"));
                    flow.timestamp = cursor.getLong(cursor.getColumnIndex("ftime"));
                    flowEntries.add(flow);

                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.e(this.tag, "findAllFlow Exception = ", e);
        }
        return flowEntries;
    }

    /**
     * Overwrites ecount with the passed value; it does not add to it. Example: a stored 5 with
     * eventInfo.count 2 becomes 2. Every row with the name is changed.
     */
    public void updateEventCount(EventInfo eventInfo) {
        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("update AgentEventCountInfo set ecount = ? where ename = ? ", new Object[]{eventInfo.count, eventInfo.name});

        } catch (Exception e) {
            Logger.e(this.tag, "addEventMapupdate Exception = ", e);
        }
    }


    /**
     * Deletes one session at a time. Each deleteSession also sets Config.sessionId, so after the
     * loop Config holds the id of the last session in the list.
     */
    void deleteSessions(List<SessionData> sessions) {
        try {
            if (sessions != null && !sessions.isEmpty()) {
                Iterator<SessionData> iterator = sessions.iterator();

                while (iterator.hasNext()) {
                    SessionData session = iterator.next();
                    this.deleteSession(session);
                }
            }
        } catch (Exception e) {
            Logger.e(this.tag, "deleteSessions Exception = Couldn\'t delete Sessions = ", e);

        }

    }

    /**
     * Returns only closed sessions (send > 0); open sessions stay in the table until updateSession
     * closes them or addSession purges them.
     */
    List<SessionData> findAllSession() {
        List<SessionData> sessions = new ArrayList<>();

        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentSession where send > 0", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    SessionData session = new SessionData();
                    session.sessionId = cursor.getString(cursor.getColumnIndex("sessionId"));
                    session.date = cursor.getString(cursor.getColumnIndex("sdate"));
                    session.time = cursor.getString(cursor.getColumnIndex("stime"));
                    session.duration = cursor.getInt(cursor.getColumnIndex("sduration"));
                    session.sessionStart = cursor.getLong(cursor.getColumnIndex("sstart"));
                    session.sessionEnd = cursor.getLong(cursor.getColumnIndex("send"));
                    session.sessionTime = cursor.getLong(cursor.getColumnIndex("session_e"));
                    sessions.add(session);
                }
                cursor.close();
            }

            for (SessionData session : sessions) {
                // The stored sduration is replaced by whole seconds between start and end.
                // Example: sstart 1000 and send 4500 give 3500 / 1000 = 3. Any result <= 0, such
                // as end 1500 giving 0, becomes 1.
                session.duration = (int) ((session.sessionEnd - session.sessionStart) / 1000L);
                if (session.duration <= 0) {
                    session.duration = 1;
                }
            }
        } catch (Exception e) {
            Logger.e(this.tag, "findAllSession Exception =", e);
        }

        return sessions;
    }


    /**
     * Starts a new session. The id from session.sessionId is ignored and a fresh one is generated,
     * stored in this object and in Config, and used as the row key.
     */
    void addSession(SessionData session) {
        try {
            DatabaseConnection connection = this.getDatabase();
            // Deletes every row that was never both started and closed, so a session left open,
            // for example by a process that ended before updateSession ran, is dropped rather than
            // reported.
            connection.getDatabase().execSQL("delete from AgentSession where sstart <= 0 or send <= 0");
            // sessionId and Config.sessionId are set before the insert. If the insert fails,
            // updateSession still targets this new id, even though no row carries it.
            this.sessionId = ApiClient.generateSessionId();
            Config.getInstance().sessionId = this.sessionId;
            connection.getDatabase().execSQL("insert into AgentSession(sessionId, sdate, stime, sduration, sstart, send, session_e) values(?,?,?,?,?,?,?)", new Object[]{this.sessionId, session.date, session.time, session.duration, session.sessionStart, session.sessionEnd, session.sessionTime});
            Logger.e(this.tag, "addSession id = " + this.sessionId);
        } catch (Exception e) {
            Logger.e(this.tag, "addSession Exception - Couldn\'t add session = ", e);
        }

    }


    /**
     * checkUniqueEventDb decides whether the occurrence is recorded, but the count map below is
     * updated either way, including when the name was already seen today.
     */
    void addUniqueEvent(EventInfo eventInfo) {

        try {
            AgentDatabase.getInstance().checkUniqueEventDb(eventInfo);
            if (eventInfo.count == 1) {
                AgentDatabase.getInstance().addEventMap(eventInfo);
            } else {
                AgentDatabase.getInstance().updateEventCount(eventInfo);
            }
        } catch (Exception e) {
            Logger.e(this.tag, "addUniqueEvent Exception = ", e);
        }

    }

    /**
     * Removes the row by windowId, which only findAllWindow fills from the table.
     */
    void deleteWindow(ActivityRecord windowRecord) {
        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("delete from AgentWindow where windowId = ?", new Object[]{windowRecord.windowId});
        } catch (Exception e) {
            Logger.e(this.tag, "deleteWindow Exception = ", e);
        }
    }

    /**
     * Deletes windows one by one; each deleteWindow logs its own failure, so the loop still
     * reaches the next entry.
     */
    void deleteWindows(List<ActivityRecord> windows) {
        try {
            if (windows != null && !windows.isEmpty()) {
                Iterator<ActivityRecord> iterator = windows.iterator();

                while (iterator.hasNext()) {
                    ActivityRecord win = iterator.next();
                    this.deleteWindow(win);
                }

            }
        } catch (Exception e) {
            Logger.e(this.tag, "deleteWindows Exception = ", e);

        }

    }


    /**
     * Returns only pending rows (status 1). Rows are not deleted here; unsetUniqueEvents sets
     * every status to 0 so they drop out of this query.
     */
    List<EventInfo> findAllUniqueEvent() {
        List<EventInfo> events = new ArrayList<>();

        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventUnique where status = 1", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EventInfo event = new EventInfo();
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    // ecount is a text column in this table; getInt converts the stored text to a
                    // number.
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventTime = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.type = cursor.getString(cursor.getColumnIndex("e_typ"));

                    // A failed parse is only logged; the event is still added, with params left as
                    // new EventInfo() created them.
                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));

                    } catch (JSONException e) {
                        Logger.e(this.tag, "findAllUniqueEvent - Exception = ", e);
                    }

                    events.add(event);
                }
                cursor.close();
            }

            for (EventInfo event : events) {
                // Only rows with end > 1 get a recomputed duration; others keep the stored
                // eduration. Example: start 2000 and end 2600 give 0 seconds, which becomes 1.
                if (event.end > 1L) {
                    event.duration = (int) ((event.end - event.start) / 1000L);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this.tag, "findAllUniqueEvent - Exception =", e);
        }

        return events;
    }

    void addUniqueEventCus(EventInfo eventInfo) {

        try {
            AgentDatabase.getInstance().checkUniqueEventDbCus(eventInfo);
            if (eventInfo.count == 1) {
                AgentDatabase.getInstance().addEventMap(eventInfo);
            } else {
                AgentDatabase.getInstance().updateEventCount(eventInfo);
            }
        } catch (Exception e) {
            Logger.e(this.tag, "addUniqueEventCus Exception = ", e);
        }

    }

    List<EventInfo> findAllUniqueEventCus() {
        List<EventInfo> events = new ArrayList<>();

        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventUniqueCus where status = 1", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EventInfo event = new EventInfo();
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventTime = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.type = cursor.getString(cursor.getColumnIndex("e_typ"));

                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        Logger.e(this.tag, "findAllUniqueEventCus JSON Exception = ", e);
                    }

                    events.add(event);
                }
                cursor.close();
            }

            for (EventInfo event : events) {
                if (event.end > 1L) {
                    event.duration = (int) ((event.end - event.start) / 1000L);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this.tag, "findAllUniqueEventCus finding Exception = ", e);
        }
        return events;
    }

    void addUniqueEventPer(EventInfo eventInfo) {
        try {
            AgentDatabase.getInstance().checkUniqueEventDbPer(eventInfo);
            if (eventInfo.count == 1) {
                AgentDatabase.getInstance().addEventMap(eventInfo);
            } else {
                AgentDatabase.getInstance().updateEventCount(eventInfo);
            }
        } catch (Exception e) {
            Logger.e(this.tag, "addUniqueEventPer Exception = ", e);
        }

    }


    List<EventInfo> findAllUniqueEventPer() {
        List<EventInfo> events = new ArrayList<>();
        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventUniquePer where status = 1", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EventInfo event = new EventInfo();
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventTime = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.type = cursor.getString(cursor.getColumnIndex("e_typ"));

                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        Logger.e(this.tag, "findAllUniqueEventPer - Exception - JSONArray= ", e);
                    }

                    events.add(event);
                }

                cursor.close();
            }

            for (EventInfo event : events) {
                if (event.end > 1L) {
                    event.duration = (int) ((event.end - event.start) / 1000L);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this.tag, "findAllUniqueEventPer Exception EventDuration =", e);
        }

        return events;
    }


    // Marks the event as pending (status 1) at most once per day
    public void checkUniqueEventDb(EventInfo event) {
        // Example trace, with e_date the string from ApiClient.getDate(): the first call for a
        // name with no row and no eventDates entry inserts status 1. A second call with the same
        // e_date finds a matching edate and returns. A call with a new e_date sets edate and
        // status back to 1 on the existing row.
        try {
            String e_date = ApiClient.getDate();
            DatabaseConnection connection = this.getDatabase();

            // String.valueOf turns a null name into the text "null", so a null name is matched
            // against rows stored under "null" and does not throw here.
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventUnique where ename=?", new String[]{String.valueOf(event.name)});
            if (cursor != null && cursor.moveToNext()) {
                String storedDate = cursor.getString(cursor.getColumnIndex("edate"));
                cursor.close();
                // Already recorded for this e_date: nothing is written and the status is left as
                // it was.
                if (storedDate.equals(e_date)) {
                    return;
                }

                ContentValues values = new ContentValues();
                values.put("edate", e_date);
                values.put("status", 1);
                // Changes every row with this name, so the row goes back to pending (status 1)
                // under the new edate. The insert below runs only if the update matched nothing.
                int count = connection.getDatabase().update("AgentEventUnique", values, "ename=?", new String[]{String.valueOf(event.name)});
                if (count == 0) {
                    connection.getDatabase().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status, event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});
                }

                // eventDates mirrors the last edate written, so the next branch can decide for a
                // name that has no row in this table.
                Config.getInstance().eventDates.put(event.name, e_date);
            } else if (Config.getInstance().eventDates.containsKey(event.name)) {
                cursor.close();
                if (Config.getInstance().eventDates.get(event.name).equals(e_date)) {
                    // Same e_date already noted in eventDates: the row is inserted with status 0,
                    // so it is stored but not returned by findAllUniqueEvent.
                    connection.getDatabase().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 0, event.eventTime, event.type});
                    return;
                }

                ContentValues value = new ContentValues();
                value.put("edate", e_date);
                value.put("status", 1);
                // The query above found no row with this name, so this update normally matches
                // nothing and the status-1 insert below runs.
                int count = connection.getDatabase().update("AgentEventUnique", value, "ename=?", new String[]{String.valueOf(event.name)});
                if (count == 0) {
                    connection.getDatabase().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});
                }

                Config.getInstance().eventDates.put(event.name, e_date);
            } else {
                // First sighting in both the table and eventDates: insert as pending and note the
                // date.
                cursor.close();
                connection.getDatabase().execSQL("insert into AgentEventUnique(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});
                Config.getInstance().eventDates.put(event.name, e_date);
                return;
            }

        } catch (Exception e) {
            Logger.e(this.tag, "checkUniqueEventDb Exception = ", e);
        }

    }


    /**
     * Returns closed windows (wend > 0), each carrying its windowId for deleteWindow.
     */
    List<ActivityRecord> findAllWindow() {
        List<ActivityRecord> windows = new ArrayList<>();
        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentWindow where wend > 0", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ActivityRecord window = new ActivityRecord();
                    window.windowId = cursor.getInt(cursor.getColumnIndex("windowId"));
                    window.name = cursor.getString(cursor.getColumnIndex("wname"));
                    window.referer = cursor.getString(cursor.getColumnIndex("wreferer"));
                    window.date = cursor.getString(cursor.getColumnIndex("wdate"));
                    window.hour = cursor.getString(cursor.getColumnIndex("whour"));
                    window.duration = cursor.getInt(cursor.getColumnIndex("wduration"));
                    window.start = cursor.getLong(cursor.getColumnIndex("wstart"));
                    window.end = cursor.getLong(cursor.getColumnIndex("wend"));
                    windows.add(window);
                }
                cursor.close();
            }

            for (ActivityRecord win : windows) {
                if (win.end > 1L) {
                    // Whole seconds between start and end. Example: wstart 10000 and wend 25500
                    // give 15; a result <= 0 becomes 1.
                    win.duration = (int) ((win.end - win.start) / 1000L);
                    if (win.duration <= 0) {
                        win.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this.tag, "findAllWindow Exception = ", e);
        }

        return windows;
    }

    // Records the event again only after the configured interval (in seconds) has passed since its stored date and time
    public void checkUniqueEventDbCus(EventInfo event) {

        // The date and time strings below come from the same Date as nowSec, so the stored edate
        // and etime match the moment used for the interval check.
        try {
            // Parses the stored edate and etime back together; its pattern must match the two
            // formatters below, which write those strings.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Calendar nowCal = Calendar.getInstance();
            Date now = new Date();
            nowCal.setTime(now);
            long nowMillis = nowCal.getTimeInMillis();
            // Current time in whole seconds, for the subtraction against the stored time below.
            long nowSec = nowMillis / 1000L;

            SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");
            String e_date = dateF.format(now);

            SimpleDateFormat timeF = new SimpleDateFormat("HH:mm:ss");
            String e_time = timeF.format(now);

            DatabaseConnection connection = this.getDatabase();
            // Fetches this name's rows; only the first row's edate and etime are used for the
            // interval check.
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventUniqueCus where ename=?", new String[]{String.valueOf(event.name)});
            // While isEventAlreadyFired is false, or when the name has no row yet, a row is inserted
            // with status 1, and the flag is then set and persisted. Only a later call for a name
            // with a row reaches the interval comparison.
            if (!Config.getInstance().isEventAlreadyFired || cursor.getCount() == 0) {
                cursor.close();
                // Always inserted as pending (status 1). Repeated calls while the flag is false
                // add one more row per call.
                connection.getDatabase().execSQL("insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status, event_e, e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, e_time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});
                Config.getInstance().eventDates.put(event.name, e_date);
                // Both puts use the same key, so the time string replaces the date string just
                // stored for this name in eventDates.
                Config.getInstance().eventDates.put(event.name, e_time);
                Config.getInstance().isEventAlreadyFired = true;
                // Persists the flag at once, so it survives a restart via loadConfig.
                AgentDatabase.getInstance().saveConfig(Config.getInstance());
            } else if (cursor != null && cursor.moveToNext()) {
                String storedTime = cursor.getString(cursor.getColumnIndex("etime"));
                String storedDate = cursor.getString(cursor.getColumnIndex("edate"));
                cursor.close();
                Calendar storedCal = Calendar.getInstance();
                // Parsing uses the default time zone, the same one the formatters used to write
                // the strings. A malformed stored value throws, and the exception is only logged.
                storedCal.setTime(dateTimeFormat.parse(storedDate + " " + storedTime));
                long storedSec = storedCal.getTimeInMillis() / 1000L;
                long diff = nowSec - storedSec;
                // Strictly greater. Example with 3600: stored 10:00:00 and now 11:00:00 give 3600,
                // which is not enough; 11:00:01 gives 3601 and the row is refreshed.
                if (diff > Config.getInstance().uniqueCusIntervalSeconds) {
                    ContentValues values = new ContentValues();
                    values.put("edate", e_date);
                    values.put("etime", e_time);
                    // Only edate and etime change; status keeps whatever it held, for example 0
                    // after unsetUniqueEventsCus.
                    int count = connection.getDatabase().update("AgentEventUniqueCus", values, "ename=?", new String[]{String.valueOf(event.name)});
                    // Clearing the flag sends the next call for any name down the insert branch
                    // above, which adds a new status-1 row and sets the flag again.
                    Config.getInstance().isEventAlreadyFired = false;
                    AgentDatabase.getInstance().saveConfig(Config.getInstance());
                    if (count == 0) {
                        connection.getDatabase().execSQL("insert into AgentEventUniqueCus(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, e_time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});
                        Config.getInstance().isEventAlreadyFired = false;
                        AgentDatabase.getInstance().saveConfig(Config.getInstance());

                    }

                    Config.getInstance().eventDates.put(event.name, e_date);
                    Config.getInstance().eventDates.put(event.name, e_time);
                } else {
                    // Within the interval: nothing is written to the table, and the flag is set
                    // and saved.
                    Config.getInstance().isEventAlreadyFired = true;
                    AgentDatabase.getInstance().saveConfig(Config.getInstance());
                }

            } else {
                cursor.close();
                Logger.e(this.tag, "checkUniqueEventDbCus No More Values");
            }
        } catch (Exception e) {
            Logger.e(this.tag, "checkUniqueEventDbCus Exception = ", e);
        }


    }

    public void checkUniqueEventDbPer(EventInfo event) {
        try {
            // The flag is set before any database work and is not saved here. Once it is set, later
            // calls skip the body only for a name already recorded today, and a failure below
            // still leaves it set.
            if (!Config.getInstance().isEventPermFired || !ApiClient.getDate().equals(Config.getInstance().eventDates.get(event.name))) {
                Config.getInstance().isEventPermFired = true;
                // e_date is the string from ApiClient.getDate(), matching what the condition above
                // compared against eventDates.
                String e_date = ApiClient.getDate();
                DatabaseConnection connection = this.getDatabase();

                Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEventUniquePer where ename=?", new String[]{String.valueOf(event.name)});
                // From here the branches mirror checkUniqueEventDb on AgentEventUniquePer: an
                // existing row with the same edate is left alone, an older edate is set back to
                // pending, and a new name is inserted with status 1.
                if (cursor != null && cursor.moveToNext()) {
                    String storedDate = cursor.getString(cursor.getColumnIndex("edate"));
                    cursor.close();
                    // Returns with isEventPermFired already set to true above, and without
                    // refreshing eventDates.
                    if (storedDate.equals(e_date)) {
                        return;
                    }

                    ContentValues values = new ContentValues();
                    values.put("edate", e_date);
                    values.put("status", 1);
                    int count = connection.getDatabase().update("AgentEventUniquePer", values, "ename=?", new String[]{String.valueOf(event.name)});
                    if (count == 0) {
                        connection.getDatabase().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});

                    }

                    Config.getInstance().eventDates.put(event.name, e_date);
                } else if (Config.getInstance().eventDates.containsKey(event.name)) {
                    cursor.close();
                    if (Config.getInstance().eventDates.get(event.name).equals(e_date)) {
                        // Same e_date already noted in eventDates but no row in this table: the
                        // row is stored with status 0, so findAllUniqueEventPer skips it.
                        connection.getDatabase().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 0, event.eventTime, event.type});
                        return;
                    }

                    ContentValues value = new ContentValues();
                    value.put("edate", e_date);
                    value.put("status", 1);
                    int count = connection.getDatabase().update("AgentEventUniquePer", value, "ename=?", new String[]{String.valueOf(event.name)});
                    if (count == 0) {
                        connection.getDatabase().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});
                    }

                    Config.getInstance().eventDates.put(event.name, e_date);
                } else {
                    cursor.close();
                    // First record for this name: insert as pending and note e_date in eventDates.
                    // Later calls with the same e_date skip the body through the condition at the
                    // top.
                    connection.getDatabase().execSQL("insert into AgentEventUniquePer(ename, edate, etime, ecount, eparams, eduration, estart, eend, status,event_e,e_typ) values(?,?,?,?,?,?,?,?,?,?,?)", new Object[]{event.name, e_date, event.time, event.count, event.params.toString(), event.duration, event.start, event.end, 1, event.eventTime, event.type});
                    Config.getInstance().eventDates.put(event.name, e_date);
                    return;
                }
            } else {
                // Skipped calls are only logged as a warning; nothing is written and the count
                // update in addUniqueEventPer still runs.
                Logger.w(this.tag, "checkUniqueEventDbPer isEventpermFired true");
            }
        } catch (Exception e) {
            Logger.e(this.tag, "checkUniqueEventDbPer Exception = ", e);
        }

    }

    /**
     * Resets every row to status 0. The update counts every row it matches, even rows already at
     * 0, so the count is 0 only when the table is empty.
     */
    public void unsetUniqueEvents() {
        try {
            DatabaseConnection connection = this.getDatabase();
            ContentValues values = new ContentValues();
            values.put("status", 0);

            int count = connection.getDatabase().update("AgentEventUnique", values, null, null);
            if (count == 0) {
                Logger.e(this.tag, "unsetUniqueEvents - No data");
            }
        } catch (Exception e) {
            Logger.e(this.tag, "unsetUniqueEvents Exception = ", e);
        }

    }

    /**
     * Deletes by eventId, which is filled only when the event came from a finder; another
     * EventInfo carries whatever id it was built with.
     */
    void deleteEvent(EventInfo event) {
        try {
            DatabaseConnection connection = this.getDatabase();
            connection.getDatabase().execSQL("delete from AgentEvent where eventId = ?", new Object[]{event.eventId});
        } catch (Exception e) {
            Logger.e(this.tag, "deleteEvent Exception = ", e);
        }

    }

    /**
     * Same reset as unsetUniqueEvents, applied to AgentEventUniqueCus; rows keep their edate and
     * etime, so the interval check is unaffected.
     */
    public void unsetUniqueEventsCus() {
        try {
            DatabaseConnection connection = this.getDatabase();
            ContentValues values = new ContentValues();
            values.put("status", 0);

            int count = connection.getDatabase().update("AgentEventUniqueCus", values, null, null);
            if (count == 0) {
                Logger.e(this.tag, "unsetUniqueEventsCus - No data");
            }
        } catch (Exception e) {
            Logger.e(this.tag, "unsetUniqueEventsCus Exception = ", e);
        }

    }

    /**
     * Same reset for AgentEventUniquePer; the date check in checkUniqueEventDbPer still skips
     * names whose edate matches today.
     */
    public void unsetUniqueEventsPer() {
        try {
            DatabaseConnection connection = this.getDatabase();
            ContentValues values = new ContentValues();
            values.put("status", 0);

            int count = connection.getDatabase().update("AgentEventUniquePer", values, null, null);
            if (count == 0) {
                Logger.e(this.tag, "unsetUniqueEventsPer - No data");
            }
        } catch (Exception e) {
            Logger.e(this.tag, "unsetUniqueEventsPer Exception = ", e);
        }
    }


    /**
     * Fills Config from the first config row. userId is cleared first, so an empty table or an
     * early failure leaves it null; the other fields keep their previous values.
     */
    public void loadConfig(Config config) {
        config.userId = null;

        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentConfig", null);
            if (cursor != null) {
                // Only the first row is read, matching saveConfig's single-row use.
                if (cursor.moveToNext()) {
                    config.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    config.logUploadUrl = cursor.getString(cursor.getColumnIndex("log_upload_url"));
                    config.referrer = cursor.getString(cursor.getColumnIndex("referrer"));
                    config.advertisingId = cursor.getString(cursor.getColumnIndex("gaid"));
                    config.installSource = cursor.getString(cursor.getColumnIndex("installSource"));
                    config.installTime = cursor.getString(cursor.getColumnIndex("installTime"));
                    // The integer column is read as text and parsed. The default -1 parses to -1;
                    // text that cannot be parsed throws, so the fields above keep their new values
                    // and those below keep their old ones.
                    config.installEpoch = Long.parseLong(cursor.getString(cursor.getColumnIndex("install_e")));
                    // Flags were stored as 1 or 0, so any value other than 1, including NULL read
                    // as 0, becomes false.
                    config.calledBrowser = cursor.getInt(cursor.getColumnIndex("calledBrowser")) == 1;
                    config.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
                    config.uninstallFlag = cursor.getInt(cursor.getColumnIndex("uninstallFlag")) == 1;
                    config.fcmTokenSent = cursor.getInt(cursor.getColumnIndex("sendFcmtrue")) == 1;
                    config.deepLinkFlag = cursor.getInt(cursor.getColumnIndex("deepLinkFlag")) == 1;
                    config.isEventAlreadyFired = cursor.getInt(cursor.getColumnIndex("isEventAlreadyFired")) == 1;
                    config.channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
                    config.campaignId = cursor.getInt(cursor.getColumnIndex("campaignId"));
                    config.paid = cursor.getInt(cursor.getColumnIndex("paid"));
                    config.clickId = cursor.getString(cursor.getColumnIndex("clickId"));
                    config.name = cursor.getString(cursor.getColumnIndex("name"));
                    config.ecount = cursor.getInt(cursor.getColumnIndex("ecount"));
                    config.ecountCounting = cursor.getInt(cursor.getColumnIndex("ecount_counting"));
                    config.ecountComputing = cursor.getInt(cursor.getColumnIndex("ecount_computing"));
                    config.ecountUnique = cursor.getInt(cursor.getColumnIndex("ecount_unique"));
                    config.ecountUniqueCus = cursor.getInt(cursor.getColumnIndex("ecount_unique_cus"));
                    config.ecountUniquePer = cursor.getInt(cursor.getColumnIndex("ecount_unique_per"));
                    config.eventCountRevenue = cursor.getInt(cursor.getColumnIndex("event_count_revenue"));
                    config.customOne = cursor.getString(cursor.getColumnIndex("custom_one"));
                    config.customTwo = cursor.getString(cursor.getColumnIndex("custom_two"));
                    config.customThree = cursor.getString(cursor.getColumnIndex("custom_three"));
                    config.customFour = cursor.getString(cursor.getColumnIndex("custom_four"));
                    config.customFive = cursor.getString(cursor.getColumnIndex("custom_five"));
                    config.isEventPermFired = cursor.getInt(cursor.getColumnIndex("isEventpermFired")) == 1;
                    config.isFraud = cursor.getInt(cursor.getColumnIndex("isFraud"));
                    config.fingerprintId = cursor.getString(cursor.getColumnIndex("fingerprintId"));
                    config.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
                    config.openTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("opentime")));
                    config.isFirstLaunch = cursor.getInt(cursor.getColumnIndex("isfirstlaunch")) == 1;
                    config.sdkShutdown = cursor.getString(cursor.getColumnIndex("sdk_shtdown"));
                    config.regUploadUrl = cursor.getString(cursor.getColumnIndex("regUploadUrl"));
                    config.baseUrl = cursor.getString(cursor.getColumnIndex("Base_url"));
                    config.reinstall = cursor.getInt(cursor.getColumnIndex("reinstall"));
                    config.assists = cursor.getString(cursor.getColumnIndex("assists"));
                    config.sdkStatus = cursor.getInt(cursor.getColumnIndex("sdkstatus"));
                    config.baseUrlUpdate = cursor.getString(cursor.getColumnIndex("Base_url_update"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.e(this.tag, "loadConfig Exception = ", e);
        }

    }

    /**
     * Returns only closed events (eend > 0) from AgentEvent, ready to be sent and then removed
     * with deleteEvents.
     */
    List<EventInfo> findAllEvent() {
        List<EventInfo> eventInfos = new ArrayList<>();
        try {
            DatabaseConnection connection = this.getDatabase();
            Cursor cursor = connection.getDatabase().rawQuery("select * from AgentEvent where eend > 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    EventInfo event = new EventInfo();
                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    event.count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.eventTime = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.type = cursor.getString(cursor.getColumnIndex("e_typ"));

                    try {
                        // eparams holds the text written by addEvent; a parse failure is logged
                        // and the event is still returned.
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                        Logger.d(this.tag, "findAllEvent = " + event.params);
                    } catch (JSONException e) {
                        Logger.e(this.tag, "findAllEvent - Exception - fail to get event params in JSON = ", e);
                    }

                    eventInfos.add(event);
                }
                cursor.close();
            }

            Iterator<EventInfo> iterator = eventInfos.iterator();

            while (iterator.hasNext()) {
                EventInfo eventInfo = iterator.next();
                // The query already requires eend > 0, so only a row whose end is exactly 1 keeps
                // its stored eduration. Example: start 5000 and end 65000 give 60 seconds.
                if (eventInfo.end > 1L) {
                    eventInfo.duration = (int) ((eventInfo.end - eventInfo.start) / 1000L);
                    if (eventInfo.duration <= 0) {
                        eventInfo.duration = 1;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this.tag, "findAllEvent - Exception =", e);
        }
        return eventInfos;
    }

    /**
     * Holds the open helper and database, plus the context and file name needed to build a new
     * helper if the database has to be reopened.
     */
    class DatabaseConnection {
        private AgentDatabaseHelper openHelper;
        private SQLiteDatabase database;
        private Context context = null;
        private String databaseName = null;
        PrefStore prefStore;

        DatabaseConnection(Context context, String databaseName) {
            this.context = context;
            this.databaseName = databaseName;
            // getWritableDatabase() on the next line creates the file and runs onCreate, or runs
            // onUpgrade when the stored version is lower than databaseVersion.
            this.openHelper = AgentDatabase.this.new AgentDatabaseHelper(context, databaseName);
            this.database = this.openHelper.getWritableDatabase();
            prefStore = new PrefStore(context);
            // Saved only after the open succeeds, since an exception while opening stops the
            // constructor before this line.
            prefStore.saveDbVersion(AgentDatabase.databaseVersion);
        }

        /**
         * Returns true when a query on AgentConfig can be prepared and closed, and false if any
         * exception is thrown, for example when the table is missing or the database is closed.
         */
        private boolean isConfigTableReadable() {
            boolean isReadable = false;

            try {
                // The cursor is closed without being read; only whether the statement runs
                // matters.
                this.database.rawQuery("select * from AgentConfig", new String[0]).close();
                isReadable = true;
            } catch (Exception e) {
                Logger.e(AgentDatabase.this.tag, "Fail to query AgentConfig", e);
            }

            return isReadable;
        }

        // Reopens the database when the config table can no longer be queried
        public SQLiteDatabase getDatabase() {
            // The probe runs on every call, so each database operation issues one extra query. On
            // failure a new helper is created and opened, which can run onCreate or onUpgrade
            // again.
            if (!isConfigTableReadable()) {
                this.openHelper = AgentDatabase.this.new AgentDatabaseHelper(this.context, this.databaseName);
                this.database = this.openHelper.getWritableDatabase();
            }

            return this.database;
        }
    }

    /**
     * Builds and migrates the schema through SQLiteOpenHelper; the version comes from
     * databaseVersion and the factory is null, so the default cursor factory is used.
     */
    private class AgentDatabaseHelper extends SQLiteOpenHelper {
        AgentDatabaseHelper(Context context, String name) {
            super(context, name, null, databaseVersion);
        }

        /**
         * Drops all nine tables created in onCreate; IF EXISTS lets this run on a database where
         * some of them are missing.
         */
        private void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS AgentEvent");
            db.execSQL("DROP TABLE IF EXISTS AgentEventCountInfo");
            db.execSQL("DROP TABLE IF EXISTS AgentWindow");
            db.execSQL("DROP TABLE IF EXISTS AgentSession");
            db.execSQL("DROP TABLE IF EXISTS AgentFlow");
            db.execSQL("DROP TABLE IF EXISTS AgentConfig");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUnique");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniquePer");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniqueCus");
        }

        /**
         * Called by SQLiteOpenHelper when the file has no schema yet; creates all nine tables in
         * one pass.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            AgentDatabase.createEventTable(db);
            AgentDatabase.createEventCountInfoTable(db);
            AgentDatabase.createWindowTable(db);
            AgentDatabase.createSessionTable(db);
            AgentDatabase.createFlowTable(db);
            AgentDatabase.createConfigTable(db);
            AgentDatabase.createUniqueEventTable(db);
            AgentDatabase.createUniqueEventPerTable(db);
            AgentDatabase.createUniqueEventCusTable(db);

        }

        /**
         * Any version increase discards every stored event, session, flow, window and config row
         * and rebuilds empty tables, so loadConfig afterwards finds no row and userId becomes
         * null.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            this.dropTables(db);
            this.onCreate(db);
        }
    }
}
