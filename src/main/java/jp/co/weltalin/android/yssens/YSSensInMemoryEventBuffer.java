/*
 * Keeps event records in memory until they are sent. addEvent only offers a record to the
 * inherited queue; handleEvent then stores it in an insertion-ordered map under a rising sequence
 * number. writeEvents copies up to 40 of the oldest records into a JSON array and reports their
 * keys, which deleteEvents later removes. trim drops the oldest records beyond maxSize. Map access
 * is guarded by this object's lock, and a failure in these steps clears the buffer through cleanup
 * and hands over with fallBack.
 */
package jp.co.weltalin.android.yssens;

import org.json.JSONArray;

/*!
 @class YSSensInMemoryEventBuffer
 @brief イベントをメモリ上に保持するバッファ
 */
class YSSensInMemoryEventBuffer extends EventBuffer {
    /**
     * Upper bound kept by trim; the constructor clamps it to the range 5..256.
     */
    private int maxSize = 256;
    /**
     * Keyed by sequence number in insertion order, so iteration runs oldest first. It is null
     * after cleanup, which most methods here check.
     */
    private java.util.LinkedHashMap<Integer, Object> entries;
    private int sequence;

    /*! 
     コンストラクタ。
     */
    public YSSensInMemoryEventBuffer(int max) {
        try {
            this.maxSize = max;
            // Clamp example: 3 becomes 5 and 1000 becomes 256. The capacity passed to the map is
            // only a sizing hint, not a limit.
            if (this.maxSize < 5) {
                this.maxSize = 5;
            } else if (this.maxSize > 256) {
                this.maxSize = 256;
            }

            synchronized (this) {
                this.entries = new java.util.LinkedHashMap<Integer, Object>(this.maxSize);
                this.sequence = 0;
            }

            // running is set before the thread is started.
            this.running = true;
            this.startThread();
        } catch (Exception e) {
            this.cleanup();
            this.running = false;
            SensCommon.logException("YSSensInMemoryEventBuffer", e);
        }
    }

    /*!
     キューを停止し、メモリ上のバッファを破棄する。
     */
    @Override
    public void cleanup() {
        try {
            this.running = false;
            if (this.queue != null) {
                this.queue.clear();
            }
            // The DUMMY record is offered after the queue is cleared, so it is the only item left
            // in the queue.
            EventRecord ev = new EventRecord();
            ev.populate(EventType.DUMMY, 0L, null, null, null);
            this.addEvent(ev);
            synchronized (this) {
                // With entries null, isAvailable returns false and writeEvents, trim and
                // handleEvent do nothing.
                this.entries = null;
                this.sequence = 0;
            }
        } catch (Exception e) {
            SensCommon.logException("YSSensInMemoryEventBuffer.cleanup", e);
        }
    }

    /*!
     指定したIDのイベントレコードをバッファから削除する。
     */
    @Override
    public void deleteEvents(java.util.ArrayList<Integer> idList) {
        try {
            synchronized (this) {
                for (Integer id : idList) {
                    this.entries.remove(id);
                }
            }
        } catch (Exception e) {
            this.cleanup();
            this.fallBack();
            SensCommon.logException("YSSensInMemoryEventBuffer.delete", e);
        }
    }

    /*!
     EventRecord をキューに追加する。
     */
    @Override
    public void addEvent(EventRecord e) {
        if (this.queue != null && e != null) {
            this.queue.offer(e);
        }
    }

    /*!
     イベントをJSONArrayオブジェクトとして出力する。
     */
    @Override
    public void writeEvents(JSONArray jsonArray, java.util.ArrayList<Integer> idList, int maxItems) {
        try {
            if (jsonArray == null || idList == null) {
                return;
            }

            synchronized (this) {
                // Checked under the lock, so a concurrent cleanup cannot null it after the check.
                if (this.entries == null) {
                    return;
                }

                int count = 0;
                for (java.util.Map.Entry<Integer, Object> entry : this.entries.entrySet()) {
                    jsonArray.put(((EventRecord) entry.getValue()).toJson());
                    // idList receives the same keys in the same order as jsonArray, so the caller
                    // can later pass it to deleteEvents.
                    idList.add(entry.getKey());
                    count++;
                    // Each batch is capped at 40 records, whatever maxSize is.
                    if (count >= 40) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            this.cleanup();
            this.fallBack();
            SensCommon.logException("YSSensInMemoryEventBuffer.prepareToFlush", e);
        }
    }

    /*!
     メモリ上バッファの不要なイベントデータを削除する。
     */
    @Override
    public void trim() {
        try {
            synchronized (this) {
                if (this.entries == null) {
                    return;
                }

                // Example: 260 entries with a maxSize of 256 removes the four oldest.
                int removeCount = this.entries.size() - this.maxSize;
                if (removeCount <= 0) {
                    return;
                }

                int index = 0;
                java.util.Iterator<Integer> it = this.entries.keySet().iterator();
                // Removal goes through the iterator, so the loop can go on past the first entry.
                while (it.hasNext() && index < removeCount) {
                    it.next();
                    it.remove();
                    index++;
                }
            }
        } catch (Exception e) {
            this.cleanup();
            this.fallBack();
            SensCommon.logException("YSSensInMemoryEventBuffer.trim", e);
        }
    }

    /*!
     キュー内のイベントを取り出して、データ管理範疇に移動する。
     */
    @Override
    public void handleEvent(EventRecord ev) {
        try {
            synchronized (this) {
                if (this.entries != null && ev != null) {
                    // Keys start at 1 after construction or cleanup and grow by one per stored
                    // record.
                    this.sequence++;
                    this.entries.put(this.sequence, ev);
                }
            }
        } catch (Exception e) {
            this.cleanup();
            this.fallBack();
            SensCommon.logException("YSSensInMemoryEventBuffer.persist", e);
        }
    }

    /*!
     バッファが最大数に達しているかどうか
     */
    @Override
    public boolean isBufferFull() {
        // Reads the field once, without the lock, so a concurrent cleanup cannot make it null
        // between the null check and size().
        java.util.LinkedHashMap<Integer, Object> current = this.entries;
        if (current != null && current.size() >= this.maxSize) {
            return true;
        }
        return false;
    }

    /*!
     バッファが有効かどうか
     */
    @Override
    public boolean isAvailable() {
        if (this.entries != null) {
            return true;
        }
        return false;
    }

    @Override
    public void fallBack() {
        // Delegates to the config object to release this buffer.
        this.config.releaseBuffer();
    }
}
