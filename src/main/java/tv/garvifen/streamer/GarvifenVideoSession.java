/*
 * Uploads a recorded video to the server through a queue of tasks and keeps a local .ffm copy for
 * the encoder. performCreate gets a vid. writeData turns each chunk into a DataWriter, which
 * announces its length with packet and then writes the bytes. performCommit ends the upload with
 * packet 0 and commits. Every DataWriter records its byte offset in the stream and stays in
 * ackBuffer until acknowledgements pass its end. After a dropped connection, connectionLost
 * re-appends, learns the server's offset and resends only the bytes past it, while a server error
 * sets aborted, clears the queue, then commits and logs out.
 */
package tv.garvifen.streamer;

import com.facebook.android.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class GarvifenVideoSession extends GarvifenSession {

    /****** overall state ******/
    private Integer vid;
    private boolean aborted = false; // aborted by server -> no more actions allowed

    /****** buffer overload protection ******/
    protected static final int MEMORY_LIMIT = 15 * 1024 * 1024;
    /**
     * Counts bytes queued but not yet written to the socket. The DataWriter constructor adds to it
     * and its first successful write subtracts.
     */
    protected static volatile int overallBuffer = 0;
    /**
     * Per-session share of the unsent bytes, changed together with overallBuffer under the class
     * lock.
     */
    protected volatile int sessionBuffer = 0;

    /****** connection reset handling ******/
    private boolean firstWrite = true;

    /****** faster writes ******/
    private static final int ACK_READER_LIMIT = 100;
    /**
     * Counts bytes that reached the socket once; resends after a reconnect are not added again.
     */
    private int bytesSent = 0;
    /**
     * Running end offset of all queued chunks; each DataWriter takes the current value as its
     * start, so it always equals the next writer's offset.
     */
    private int bytesTotal = 0;
    /**
     * Writers already sent but not yet confirmed, oldest first in increasing offset order;
     * readAllAck and connectionLost trim it from the front.
     */
    private final LinkedList<DataWriter> ackBuffer = new LinkedList<DataWriter>();
    /**
     * Post-decremented in writeData, so starting from 100 the ack read is queued on the 101st
     * chunk and then every 101 chunks.
     */
    private int ackReaderCounter = ACK_READER_LIMIT;

    /****** ffmpeg encoder integration ******/
    private Order listItem; // recorded video in listItems
    /**
     * Local copy of the stream opened in doCreate; once ffmSaveFailed is set no more writes go to
     * it.
     */
    private FileOutputStream ffmSave = null;
    private boolean ffmSaveFailed = false;

    public Order getListItem() {
        return listItem;
    }

    public void setListItem(Order listItem) {
        this.listItem = listItem;
    }

    /****** sid & vid data access ******/

    public Integer getVid() {
        return vid;
    }

    /****** disconnect & logout handling ******/

    public void performLogout() {

        Log.d("Garvifen", "> GarvifenVideoSession.performLogout");

        // Marks the list entry finished even if the upload stopped short, e.g. at 40 percent.
        if (listItem != null && getPercent() != 100) {
            listItem.setPercent(100);
        }

        if (sock != null) {

            super.performLogout();

        } else {

            // if connection is no longer present, there is nothing left to do here
            kill();

        }

        // Runs on both branches, so the session is dropped from Garvifen whether or not a socket
        // remained.
        Garvifen.removeVideoSession(this);

        Log.d("Garvifen", "< GarvifenVideoSession.performLogout");

    }

    /**
     * Ends the upload with an empty packet and commits the uploaded data on the server.
     */
    public void performCommit(final Task callback) {

        performCommit(callback, false);
    }

    /**
     * Ends the upload with an empty packet and commits the uploaded data on the server.
     */
    public void performCommit(final Task callback, boolean forTop) {

        Log.d("Garvifen", "> GarvifenVideoSession.performCommit");

        final Order item = listItem;

        if (item != null)
            Garvifen.triggerRefreshList();

        // The local copy is closed and handed to the encoder before the network commit is queued,
        // so this happens even if the commit later fails; a close error is ignored.
        if (!ffmSaveFailed && ffmSave != null && listItem != null) {
            try {
                ffmSave.flush();
                ffmSave.close();
                FFMpegRecorder.addToEncodeList(listItem);
            } catch (IOException ex) {
            }
        }

        final Task doCommit = new Task() {

            // In nanoseconds, 5000 * 1000 * 1000 = 5e9, compared against System.nanoTime.
            private final static long TIMEOUT = 5000 * 1000L * 1000L; // 5 sek

            private long readLineTimeout = 0;
            // Set on the first protocol error; because connectionLost requeues tasks that are not
            // DataWriters, a second run of this same task reports the error line to callback
            // instead of throwing again.
            private boolean doubleError = false;

            public void perform() {

                Log.d("Garvifen", "> GarvifenVideoSession.performCommit@doCommit.perform");

                if (item != null)
                    item.setUploaded(false);

                packet(0); // end upload with packet 0

                String line;
                while (true) {

                    line = readLine(true);

                    // The first null starts a 5 second deadline; the loop keeps polling and throws
                    // ConnectionLostException once a later null is past it, clearing the deadline
                    // so a requeued run starts fresh.
                    if (line == null) {
                        long cTime = System.nanoTime();
                        if (readLineTimeout == 0) {
                            readLineTimeout = TIMEOUT + cTime;
                        } else if (readLineTimeout < cTime) {
                            readLineTimeout = 0;
                            throw new ConnectionLostException();
                        }
                        continue;
                    }

                    // A non-null poll is followed by a blocking readLine whose text decides the
                    // outcome; lines that are neither the packet 0 reply nor an error are skipped.
                    line = readLine();

                    if (line.equals(PROTO_PACKET0_INVOCATION)) {

                        // The commit is sent only after the packet 0 reply, and the remaining
                        // queued tasks are cleared before the callback runs.
                        commit();
                        clearTaskBuffer();
                        callback.perform();

                        Log.d("Garvifen", "< GarvifenVideoSession.performCommit@doCommit.perform");

                        return;

                    }

                    if (line.contains(PROTO_ERROR)) {
                        break;
                    }

                }

                if (!doubleError) {
                    doubleError = true;
                    throw new ConnectionLostException();
                }

                callback.error(line);
            }

            public void error(String errorMsg) {

                Log.d("Garvifen", "> GarvifenVideoSession.performCommit@doCommit.error");
                callback.error(errorMsg);
                Log.d("Garvifen", "< GarvifenVideoSession.performCommit@doCommit.error");

            }

        };

        pushAndNotify(doCommit, forTop);

        Log.d("Garvifen", "< GarvifenVideoSession.performCommit");

    }

    private void commit() {

        // Needs both sid and vid, so create must have run; any reply not starting with PROTO_OK is
        // treated as a lost connection.
        String sent = String.format(PROTO_COMMIT, sid, vid);
        writeString(sent);

        String read = readLine();
        if (!read.startsWith(PROTO_OK)) {
            throw new ConnectionLostException();
        }

    }

    public void performCreate(final Task callback) {

        Log.d("Garvifen", "> GarvifenVideoSession.performCreate");

        // task waiting to be performed, callback called when step is done
        final Task doCreate = new Task() {

            @Override
            public void perform() {

                Log.d("Garvifen", "> GarvifenVideoSession.performCreate@doCreate.perform");

                // Fills vid before the local file path is built from it.
                create();

                try {
                    ffmSave = new FileOutputStream(FFMpegRecorder.videoFilePath(vid, true) + ".ffm");
                } catch (IOException ex) {
                    // An open failure only disables the local copy; the network upload goes on.
                    ffmSaveFailed = true;
                }

                callback.perform();

                Log.d("Garvifen", "< GarvifenVideoSession.performCreate@doCreate.perform");

            }

            @Override
            public void error(String errorMsg) {

                Log.d("Garvifen", "> GarvifenVideoSession.performCreate@doCreate.error");

                callback.error(errorMsg);

                Log.d("Garvifen", "< GarvifenVideoSession.performCreate@doCreate.error");

            }

        };

        pushAndNotify(doCreate);

        Log.d("Garvifen", "< GarvifenVideoSession.performCreate@doCommit.perform");

    }

    private void create() {

        String msg = String.format(PROTO_CREATE, sid);
        writeString(msg);

        msg = readLine();
        if (!msg.startsWith(PROTO_OK)) {
            throw new ConnectionLostException();
        }

        // The third space-separated field is the vid; fewer than three fields or a non-numeric
        // value counts as a lost connection.
        String[] values = msg.split(" ");
        if (values == null || values.length < 3) {
            throw new ConnectionLostException();
        }

        try {
            vid = Integer.parseInt(values[2].trim());
        } catch (NumberFormatException e) {
            throw new ConnectionLostException();
        }

    }

    /**
     * packet action informs server how long the next pack of data will be. End packet should be an empty packet that will be
     * interpreted as end of process.
     */
    public void packet(int length) {

        String msg = String.format(PROTO_PACKET, Integer.toString(length));
        writeString(msg);

    }

    public int getBytesTotal() {
        return bytesTotal;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public int getBytesLeft() {
        // Clamped at zero, so bytesSent beyond bytesTotal gives 0 rather than a negative count.
        int ret = bytesTotal - bytesSent;
        if (ret <= 0) {
            ret = 0;
        }
        return ret;
    }

    private int getPercent() {
        // With 512 of 2048 bytes sent this gives 25; with bytesTotal 0 the division yields NaN,
        // which casts to 0, and the clamps keep the result in 0..100.
        int ret = (int) (((double) bytesSent / (double) bytesTotal) * 100);
        if (ret < 0) {
            ret = 0;
        }
        if (ret > 100) {
            ret = 100;
        }
        return ret;
    }

    private void readAllAck() {

        // Keeps the last ack value read; -1 means none arrived and ackBuffer is left alone.
        int ack = -1;
        for (;;) {

            // Drains replies while readLine(true) returns lines, stopping at the first null or
            // unrecognised line.
            String line = readLine(true);

            if (line == null) {
                break;
            }

            if (line.startsWith(PROTO_ERROR)) {

                // An error reply aborts the whole session without trimming ackBuffer.
                quotaExceeded();
                return;

            } else if (line.startsWith(PROTO_GO_AHEAD_INVOCATION)) {

                // The go-ahead line is followed by one more line that is consumed and dropped.
                readLine();

            } else if (line.startsWith(PROTO_ACK_INVOCATION)) {

                try {

                    // The number follows the prefix directly, e.g. prefix then 4096 gives ack
                    // 4096; the next line is consumed.
                    String ackString = line.substring(PROTO_ACK_INVOCATION.length());
                    ack = Integer.valueOf(ackString);
                    readLine(false);

                } catch (NumberFormatException ex) {

                    // An unparsable ack aborts the session as quotaExceeded does, but reports
                    // recordError.
                    clearTaskBuffer();
                    aborted = true;
                    if (Garvifen.abortVideoSession(GarvifenVideoSession.this, R.string.recordError)) {

                        pushAndNotify(commitAndClose());
                    }

                    return;

                }

            } else {

                break;

            }

        }

        if (ack != -1) {

            // drop everything the server already acknowledged
            while (!ackBuffer.isEmpty()) {

                DataWriter each = ackBuffer.getFirst();
                // Only writers ending at or before the ack offset are dropped. With ack 4096,
                // writers [0,2048) and [2048,4096) go and one at 4096 stays; with ack 3000 the
                // writer [2048,4096) stays too.
                if (each.getOffset() + each.getLength() > ack) {
                    break;
                }

                ackBuffer.removeFirst();

            }

        }

    }

    public void writeData(byte[] buffer, int length) {

        // save to local file
        if (!ffmSaveFailed) {

            try {
                // The local copy gets every chunk, even after an abort, since the abort check
                // comes later.
                ffmSave.write(buffer, 0, length);
            } catch (IOException ex) {
                ffmSaveFailed = true;
                try {
                    ffmSave.close();
                } catch (IOException e) {
                }
            }

        }

        if (aborted) {
            return;
        }

        // The DataWriter constructor copies the bytes, so the caller may reuse buffer once this
        // returns.
        pushAndNotify(new DataWriter(GarvifenVideoSession.this, buffer, length));
        if (ackReaderCounter-- == 0) {

            ackReaderCounter = ACK_READER_LIMIT;

            Task doReadPendingAck = new Task() {

                // connectionLost requeues interrupted tasks other than DataWriters, so a second
                // perform of this task does nothing.
                boolean noReRun = false;

                public void perform() {

                    // dont make endless loop
                    if (!noReRun) {
                        noReRun = true;
                        readAllAck();
                    }

                }

                public void error(String errorMsg) {
                }

            };

            pushAndNotify(doReadPendingAck);

        }

    }

    private void quotaExceeded() {

        // session aborted by server, nothing in buffer makes sense, cancel all
        aborted = true;

        // Queued tasks are dropped, and aborted makes later writeData and DataWriter.perform calls
        // return at once.
        clearTaskBuffer();

        // The commit and logout are queued only when abortVideoSession returns true.
        if (Garvifen.abortVideoSession(GarvifenVideoSession.this, R.string.quotaExceeded)) {

            pushAndNotify(commitAndClose());
        }
    }

    private Task commitAndClose() {

        return new Task() {

            @Override
            public void perform() {

                // Logs out after a successful commit, and after a failed one only when an error
                // message is given; a null message skips the logout.
                performCommit(new Task() {

                    @Override
                    public void perform() {

                        performLogout();
                    }

                    @Override
                    public void error(String errorMsg) {

                        if (errorMsg != null) {
                            performLogout();
                        }
                    }

                });

            }

            @Override
            public void error(String msg) {

            }

        };

    }

    private Integer append() throws ConnectionLostException {

        Integer result = null;

        String msg = String.format(PROTO_APPEND, sid, vid);
        writeString(msg);

        msg = readLine();
        if (msg.startsWith(PROTO_OK)) {
            // Takes the first comma-separated value of the third space-separated field, e.g. a
            // third field 8192,17 yields 8192; a non-OK reply or unparsable value yields null.
            String values[] = msg.split(" ");
            if (values != null && values.length >= 3) {
                values = values[2].split(",");
                if (values != null && values.length >= 1) {
                    try {
                        result = Integer.parseInt(values[0]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        return result;

    }

    public void performAppend(final Task callback) {

        Task doAppend = new Task() {

            public void perform() {

                Integer appendOffset = append();

                // A null offset reaches the caller as error(null).
                if (appendOffset == null) {
                    callback.error(null);
                } else {
                    callback.perform();
                }

            }

            public void error(String errorMsg) {
                callback.error(errorMsg);
            }

        };

        pushAndNotify(doAppend);
    }

    protected class DataWriter implements Task {

        private int bufferOffset = 0;
        /**
         * Stream offset of the first byte still to be sent, moved forward by setBufferForOffset
         * after a reconnect.
         */
        private int offset;
        private byte[] buff;
        private volatile boolean inAckBuffer = false;
        private boolean sent = false;
        private GarvifenVideoSession session;

        DataWriter(GarvifenVideoSession session, byte[] buff, int length) {

            this.session = session;
            // With bytesTotal 4096 and length 1024, this writer starts at 4096 and bytesTotal
            // becomes 5120.
            offset = session.bytesTotal;
            session.bytesTotal += length;

            this.buff = new byte[length];
            System.arraycopy(buff, 0, this.buff, 0, length);

            synchronized (GarvifenVideoSession.class) {
                overallBuffer += length;
                sessionBuffer += length;
            }

            if (listItem != null)
                listItem.setPercent(getPercent());

        }

        public int getOffset() {
            return offset;
        }

        /**
         * The bytes from getOffset to the writer's end, less than the buffer once it is trimmed.
         */
        public int getLength() {
            return buff != null ? buff.length - bufferOffset : 0;
        }

        public void setBufferForOffset(int offset) {
            // If the server already holds part of this writer, the send starts mid-buffer. With
            // offset 1000 and server offset 1200, bufferOffset becomes 200, and 300 more after a
            // later trim to 1500.
            bufferOffset += offset - this.offset;
            this.offset = offset;
        }

        public void perform() {

            if (aborted) {
                return;
            }

            // The writer is kept for a resend until an ack or the reconnect offset passes its end.
            if (!inAckBuffer)
                ackBuffer.addLast(this);

            // Announces only the untrimmed rest, e.g. 1096 for a 2048-byte buffer trimmed by 952.
            packet(buff.length - bufferOffset);

            // While firstWrite is set, a line is read after the announcement and before the data;
            // an error in it aborts without writing.
            if (firstWrite && readLine().contains(PROTO_ERROR)) {
                quotaExceeded();
            } else {

                try {
                    sock.getOutputStream().write(buff, bufferOffset, buff.length - bufferOffset);
                    // a writer resent after a reconnect was counted when it was first sent
                    if (!sent) {
                        sent = true;
                        synchronized (GarvifenVideoSession.class) {
                            // The full buffer length is subtracted, matching what the constructor
                            // added, even if the buffer was trimmed.
                            overallBuffer -= buff.length;
                            sessionBuffer -= buff.length;
                        }
                        session.bytesSent += buff.length;
                    }

                    // The first write is also answered by a line read here; later replies are
                    // drained by readAllAck.
                    if (firstWrite) {
                        firstWrite = false;
                        if (readLine().contains(PROTO_ERROR)) {
                            quotaExceeded();
                            return;
                        }
                    }

                    if (listItem != null)
                        listItem.setPercent(getPercent());

                } catch (IOException e) {

                    // TODO in case of any network error we should try to restart stream
                    Log.d("Garvifen", "! GarvifenVideoSession@DataWriter.perform ConnectionLostException");
                    // Socket failures surface as ConnectionLostException rather than IOException.
                    throw new ConnectionLostException();

                }

                Log.d("Garvifen", "< GarvifenVideoSession@DataWriter.perform offset=" + offset);
            }

        }

        public void error(String errorMsg) {
            Log.d("Garvifen", "> GarvifenVideoSession@DataWriter.error <");
        }

    }

    /**
     * Reconnects after the connection dropped, re-appends to the video and queues again the
     * unacknowledged data starting from the offset returned by the server.
     */
    @Override
    protected void connectionLost(final Task interrupted) {

        Log.d("Garvifen", "> GarvifenVideoSession.connectionLost");

        // The sid is cleared and firstWrite reset so the next announcement reads a reply line
        // again.
        sid = null;
        firstWrite = true;

        Task afterReconnect = new Task() {

            @Override
            public void perform() {

                Log.d("Garvifen", "> GarvifenVideoSession.connectionLost@afterReconnect.perform");

                // The append reply gives the offset the server holds; only bytes past it are
                // resent.
                Integer newOffset = append();
                if (newOffset != null) {

                    int offset = newOffset;

                    Log.d("reconnect", "Reconnect, offset " + offset);

                    // Non-data tasks are requeued as they were; an interrupted DataWriter is
                    // already in ackBuffer and is resent from there.
                    if (!(interrupted instanceof DataWriter)) {

                        pushAndNotify(interrupted, true);
                    }

                    // Drops writers the server holds in full and trims the first partial one; with
                    // offset 3000, [0,2048) goes and [2048,4096) is cut to its last 1096 bytes.
                    while (!ackBuffer.isEmpty()) {

                        DataWriter each = ackBuffer.getFirst();

                        if (each.getOffset() + each.getLength() <= offset) {
                            ackBuffer.removeFirst();
                        } else {
                            if (each.getOffset() < offset) {
                                each.setBufferForOffset(offset);
                            }
                            break;
                        }
                    }

                    // Each writer is taken off ackBuffer before being pushed, so its perform adds
                    // it back when resent; writers are pushed from the tail with the same flag as
                    // the interrupted task.
                    while (!ackBuffer.isEmpty()) {

                        DataWriter last = ackBuffer.getLast();

                        Log.d("reconnect", "paczka zostala " + last.getOffset());

                        ackBuffer.removeLast();
                        push(last, true);

                    }

                } else {

                    Log.d("Garvifen", "! GarvifenVideoSession.connectionLost@afterReconnect.perform offset=null");

                }

                Log.d("Garvifen", "< GarvifenVideoSession.connectionLost@afterReconnect.perform");

            }

            @Override
            public void error(String errorMsg) {

                Log.d("Garvifen", "> GarvifenVideoSession.connectionLost@afterReconnect.error");

                // A failed reconnect defers socket work by RECONNECT_TIMEOUT.
                delaySocketOperations(RECONNECT_TIMEOUT);

                Log.d("Garvifen", "< GarvifenVideoSession.connectionLost@afterReconnect.error");

            }

        };

        performReconnect(afterReconnect);

        Log.d("Garvifen", "< GarvifenVideoSession.connectionLost");
    }

}
