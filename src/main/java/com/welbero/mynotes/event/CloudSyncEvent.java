/*
 * Carries the outcome of a cloud sync step to UI code: a success flag, a message, the phase it
 * reports and optional progress counts. The two shorter constructors delegate to the full one with
 * progress and total at 0, and the first also fixes the type to COMPLETE. Fields are set only in
 * the constructor, so an event never changes after it is built.
 */
package com.welbero.mynotes.event;

/**
 * 云同步事件类，用于在同步过程中通知UI更新
 */
public class CloudSyncEvent {
    
    /**
     * 同步类型
     */
    public enum SyncType {
        UPLOAD,     // 上传数据
        DOWNLOAD,   // 下载数据
        IMAGE,      // 图片同步
        COMPLETE    // 同步完成
    }
    
    private boolean success;     // 是否成功
    private String message;      // 消息内容
    private SyncType syncType;   // 同步类型
    private int progress;        // 进度
    private int total;           // 总数
    
    /**
     * 构造方法
     */
    public CloudSyncEvent(boolean success, String message) {
        this(success, message, SyncType.COMPLETE, 0, 0);
    }
    
    /**
     * 构造方法
     */
    public CloudSyncEvent(boolean success, String message, SyncType syncType) {
        this(success, message, syncType, 0, 0);
    }
    
    /**
     * 构造方法
     */
    public CloudSyncEvent(boolean success, String message, SyncType syncType, int progress, int total) {
        this.success = success;
        this.message = message;
        this.syncType = syncType;
        this.progress = progress;
        this.total = total;
    }
    
    /**
     * 获取是否成功
     */
    public boolean isSuccess() {
        return success;
    }
    
    /**
     * 获取消息内容
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * 获取同步类型
     */
    public SyncType getSyncType() {
        return syncType;
    }
    
    /**
     * 获取进度
     */
    public int getProgress() {
        return progress;
    }
    
    /**
     * 获取总数
     */
    public int getTotal() {
        return total;
    }
    
    /**
     * 获取进度百分比
     */
    public int getProgressPercentage() {
        if (total <= 0) {
            return 0;
        }
        // Integer division rounds down, so 3 of 8 gives 300 / 8 = 37. The check above returns 0
        // instead of dividing by zero when total is 0 or negative.
        return progress * 100 / total;
    }
}
