/*
 * Serializable base that records its creation time in seconds and tells whether it has outlived a
 * given age.
 */
package unnamed;

import com.utils.TimeUtils;

import java.io.Serializable;

public class ExpirableRecord implements Serializable {
    protected static final long serialVersionUID = 1;
    private int mCreateTimestamp = TimeUtils.currentSeconds();

    public void setCreateTime(int timestamp) {
        this.mCreateTimestamp = timestamp;
    }

    public int getCreateTime() {
        return this.mCreateTimestamp;
    }

    /**
     * An age of zero means never expired; otherwise, a record created at 100 and checked at 160
     * with an age of 60 gives 160-100=60, which is not below 60, so it is expired.
     */
    public boolean isExpired(int second) {
        if (second == 0 || TimeUtils.currentSeconds() - this.mCreateTimestamp < second) {
            return false;
        }
        return true;
    }
}
