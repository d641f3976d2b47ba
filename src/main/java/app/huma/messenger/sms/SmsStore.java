/*
 * Reads and writes the platform SMS provider through ContentResolver and hands results back as
 * JSON. Writers insert inbox and outbox rows and change a row's type, delivery status or read
 * flags; readers project COLS and turn each cursor row into JSON through row, so the column
 * indexes used there depend on the order of COLS. Most methods catch every exception and return a
 * neutral value (null, -1, 0, false or an empty array) instead of throwing. SmsSender creates
 * outbox rows here and SmsStatusReceiver moves them to sent or failed; failStale marks as failed
 * any row stuck in outbox or queued.
 */
package app.huma.messenger.sms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Слой поверх content://sms: запись входящих и исходящих, смена типа
 * и статуса доставки, чтение бесед и сообщений, пометка прочитанным
 * и удаление.
 */
public final class SmsStore {

    /**
     * Order matters: row and threads read columns by index in this order, e.g. index 5 is type and
     * 6 is read.
     */
    private static final String[] COLS = {
            Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE,
            Telephony.Sms.READ, Telephony.Sms.STATUS
    };

    private SmsStore() {}

    // --- запись ---

    /** Полученное сообщение; dateSent пишется в date_sent. */
    public static Uri insertInbox(Context ctx, String e164, String text, long dateSent, int sub) {
        // date is the local receipt time while date_sent keeps the caller's value; read and seen
        // are 0 so the row counts as unread.
        ContentValues cv = new ContentValues();
        cv.put(Telephony.Sms.ADDRESS, e164);
        cv.put(Telephony.Sms.BODY, text);
        cv.put(Telephony.Sms.DATE, System.currentTimeMillis());
        cv.put(Telephony.Sms.DATE_SENT, dateSent);
        cv.put(Telephony.Sms.READ, 0);
        cv.put(Telephony.Sms.SEEN, 0);
        cv.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        // sub_id is written only for a non-negative subscription, otherwise the provider's default
        // applies.
        if (sub >= 0) cv.put("sub_id", sub);
        try {
            // Returns the new row's uri, or null if the provider throws.
            return ctx.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, cv);
        } catch (Exception e) {
            return null;
        }
    }

    /** Исходящее: кладём в outbox ДО отправки; null, если вставка не удалась. */
    public static Uri insertOutbox(Context ctx, String e164, String text, int sub) {
        ContentValues cv = new ContentValues();
        cv.put(Telephony.Sms.ADDRESS, e164);
        cv.put(Telephony.Sms.BODY, text);
        cv.put(Telephony.Sms.DATE, System.currentTimeMillis());
        // Outgoing rows are marked read and seen so they never count toward unread totals.
        cv.put(Telephony.Sms.READ, 1);
        cv.put(Telephony.Sms.SEEN, 1);
        cv.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_OUTBOX);
        if (sub >= 0) cv.put("sub_id", sub);
        try {
            return ctx.getContentResolver().insert(Telephony.Sms.Outbox.CONTENT_URI, cv);
        } catch (Exception e) {
            return null;
        }
    }

    /** Меняет type строки; errorCode != 0 пишется в error_code. */
    public static void setType(Context ctx, Uri row, int type, int errorCode) {
        // A null row, as SmsSender has when not the default app or the insert failed, makes this a
        // no-op.
        if (row == null) return;
        ContentValues cv = new ContentValues();
        cv.put(Telephony.Sms.TYPE, type);
        // A zero code leaves error_code untouched, so SmsSender's handoff failure writes no code.
        if (errorCode != 0) cv.put(Telephony.Sms.ERROR_CODE, errorCode);
        try {
            ctx.getContentResolver().update(row, cv, null, null);
        } catch (Exception ignored) {}
    }

    /** Выставляет status по итогу отчёта о доставке. */
    public static void setDelivered(Context ctx, Uri row, boolean ok) {
        if (row == null) return;
        ContentValues cv = new ContentValues();
        // Only two outcomes are stored; SmsStatusReceiver returns early for still-pending statuses
        // and never calls this for them.
        cv.put(Telephony.Sms.STATUS, ok
                ? Telephony.Sms.STATUS_COMPLETE : Telephony.Sms.STATUS_FAILED);
        try {
            ctx.getContentResolver().update(row, cv, null, null);
        } catch (Exception ignored) {}
    }

    /** Всё, что осталось в outbox/queued дольше 5 минут, помечаем FAILED. */
    public static void failStale(Context ctx) {
        ContentValues cv = new ContentValues();
        cv.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_FAILED);
        try {
            // The cutoff is now minus 300000 ms, e.g. at now=1000000 outbox or queued rows dated
            // before 700000 become failed. Rows already updated no longer match, so repeat calls
            // change nothing new.
            ctx.getContentResolver().update(Telephony.Sms.CONTENT_URI, cv,
                    "(type=? OR type=?) AND date<?",
                    new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_OUTBOX),
                            String.valueOf(Telephony.Sms.MESSAGE_TYPE_QUEUED),
                            String.valueOf(System.currentTimeMillis() - 5 * 60_000L)});
        } catch (Exception ignored) {}
    }

    // --- чтение / положение ---

    /** -1, если строки нет или чтение не удалось */
    public static int typeOf(Context ctx, Uri row) {
        if (row == null) return -1;
        try (Cursor cur = ctx.getContentResolver().query(row,
                new String[]{Telephony.Sms.TYPE}, null, null, null)) {
            // Returns the first row's type; no row, a null cursor or an exception all give -1.
            if (cur != null && cur.moveToFirst()) return cur.getInt(0);
        } catch (Exception ignored) {}
        return -1;
    }

    public static JSONObject byUri(Context ctx, Uri uri) {
        if (uri == null) return null;
        try (Cursor cur = ctx.getContentResolver().query(uri, COLS, null, null, null)) {
            // Only the first matching row is converted; null for a null uri, no match or a failed
            // query.
            if (cur != null && cur.moveToFirst()) return row(cur);
        } catch (Exception ignored) {}
        return null;
    }

    public static long threadFor(Context ctx, String e164) {
        try {
            // Telephony.Threads may create a new thread for the address; any exception maps to -1.
            return Telephony.Threads.getOrCreateThreadId(ctx, e164);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Список бесед, самые свежие сверху: до limit, по голове ящика. */
    public static JSONArray threads(Context ctx, int limit) {
        // LinkedHashMap keeps insertion order, which is newest-first because the cursor is sorted
        // by date descending.
        LinkedHashMap<Long, JSONObject> head = new LinkedHashMap<>();
        LinkedHashMap<Long, Integer> unread = new LinkedHashMap<>();
        // Курсор ящика может быть очень длинным — читаем не более 30000 строк.
        try (Cursor cur = ctx.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                COLS, null, null, Telephony.Sms.DATE + " DESC")) {
            int i = 0;
            // i++ < 30_000 is tested after moveToNext, so at most 30000 rows are processed and
            // unread counts cover only those rows.
            while (cur != null && cur.moveToNext() && i++ < 30_000) {
                long tid = cur.getLong(1);
                // Only inbox rows with read 0 are counted, per thread id.
                if (cur.getInt(5) == Telephony.Sms.MESSAGE_TYPE_INBOX && cur.getInt(6) == 0) {
                    Integer u = unread.get(tid);
                    unread.put(tid, (u == null ? 0 : u) + 1);
                }
                // The first row seen per thread is its newest message; threads past limit are not
                // added but still scanned for unread counts, and limit 0 leaves head empty.
                if (!head.containsKey(tid) && head.size() < limit) head.put(tid, row(cur));
            }
        } catch (Exception ignored) {}
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, JSONObject> e : head.entrySet()) {
            try {
                Integer u = unread.get(e.getKey());
                // Threads with no unread inbox rows get 0.
                e.getValue().put("unread", u == null ? 0 : u);
            } catch (Exception ignored) {}
            out.put(e.getValue());
        }
        return out;
    }

    /** before<=0 — последние limit, иначе — те, что старше отметки before. */
    public static JSONArray messages(Context ctx, long thread, int limit, long before) {
        ArrayList<JSONObject> buf = new ArrayList<>();
        // before > 0 adds a date upper bound for paging: passing the oldest date of the previous
        // page returns the next older page.
        String sel = Telephony.Sms.THREAD_ID + "=?"
                + (before > 0 ? " AND " + Telephony.Sms.DATE + "<?" : "");
        String[] args = before > 0
                ? new String[]{String.valueOf(thread), String.valueOf(before)}
                : new String[]{String.valueOf(thread)};
        try (Cursor cur = ctx.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                COLS, sel, args, Telephony.Sms.DATE + " DESC")) {
            while (cur != null && cur.moveToNext() && buf.size() < limit) buf.add(row(cur));
        } catch (Exception ignored) {}
        // Rows were read newest-first to take the latest limit; reversing returns them
        // oldest-first, e.g. dates 30, 20, 10 become 10, 20, 30.
        java.util.Collections.reverse(buf);
        JSONArray out = new JSONArray();
        for (JSONObject o : buf) out.put(o);
        return out;
    }

    /**
     * Only rows with read 0 are updated, and seen is set with read; returns the updated row count,
     * or 0 on failure.
     */
    public static int markRead(Context ctx, long thread) {
        ContentValues cv = new ContentValues();
        cv.put(Telephony.Sms.READ, 1);
        cv.put(Telephony.Sms.SEEN, 1);
        try {
            return ctx.getContentResolver().update(Telephony.Sms.CONTENT_URI, cv,
                    Telephony.Sms.THREAD_ID + "=? AND " + Telephony.Sms.READ + "=0",
                    new String[]{String.valueOf(thread)});
        } catch (Exception e) {
            return 0;
        }
    }

    /** Счётчик непрочитанных входящих по ВСЕМ беседам. Считает, не
      *  выкачивая строки; при ошибке — 0. */
    public static int unreadTotal(Context ctx) {
        try (Cursor cur = ctx.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms._ID},
                Telephony.Sms.READ + "=0", null, null)) {
            // The count comes from getCount on a cursor projecting only _id, so no message bodies
            // are read.
            return cur == null ? 0 : cur.getCount();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Удалить одно сообщение. true, если строка удалена. */
    public static boolean delete(Context ctx, long id) {
        try {
            // Deletes by id under the general SMS uri; true only if the provider reports at least
            // one row deleted.
            return ctx.getContentResolver().delete(
                    ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id),
                    null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Удалить всю беседу. true, если хоть одна строка ушла. */
    public static boolean deleteThread(Context ctx, long thread) {
        try {
            // Deletes every row with this thread id in one call.
            return ctx.getContentResolver().delete(Telephony.Sms.CONTENT_URI,
                    Telephony.Sms.THREAD_ID + "=?", new String[]{String.valueOf(thread)}) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An exception stops filling, so a partly filled object is returned rather than null.
     */
    private static JSONObject row(Cursor c) {
        JSONObject o = new JSONObject();
        try {
            int type = c.getInt(5);
            o.put("id", c.getLong(0));
            o.put("thread", c.getLong(1));
            o.put("address", c.isNull(2) ? "" : c.getString(2));
            o.put("body", c.isNull(3) ? "" : c.getString(3));
            o.put("date", c.getLong(4));
            o.put("type", typeName(type));
            o.put("read", c.getInt(6) == 1);
            // A null status counts as not delivered; only STATUS_COMPLETE gives true.
            o.put("delivered", !c.isNull(7) && c.getInt(7) == Telephony.Sms.STATUS_COMPLETE);
        } catch (Exception e) {}
        return o;
    }

    /**
     * Outbox and queued both map to "sending"; sent and any unlisted type map to "out".
     */
    public static String typeName(int t) {
        switch (t) {
            case Telephony.Sms.MESSAGE_TYPE_INBOX: return "in";
            case Telephony.Sms.MESSAGE_TYPE_DRAFT: return "draft";
            case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
            case Telephony.Sms.MESSAGE_TYPE_QUEUED: return "sending";
            case Telephony.Sms.MESSAGE_TYPE_FAILED: return "fail";
            default: return "out"; // SENT и прочее
        }
    }
}
