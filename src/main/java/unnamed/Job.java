package unnamed;

public interface Job {

    String getId();

    void setListener(JobListener listener);

    void setState(JobState state);

    boolean updateNetwork(NetworkType networkType);

    /**
     * put this job into running state
     */
    void start();

    /**
     * pause this job
     */
    void pause();

    /**
     * delete this job
     */
    void delete();

    /**
     * put this job into waiting queue
     */
    void enqueue();

    /**
     * put this job back into the waiting queue
     */
    void requeue();

    /**
     * get the state of this job
     */
    JobState getState();

    /**
     * get progress of the job
     */
    int getProgress();

    /**
     * get the job type
     *
     * @return job type
     */
    int getType();

    public enum JobState {
        RUNNING(0),
        WAITING(1),
        PAUSE(2),
        DELETED(3),
        REFRESH(4);

        int value;

        JobState(int value) {
            this.value = value;
        }

        /**
         * Any unknown value, including 1, maps to WAITING, so a bad stored status becomes WAITING.
         */
        public static JobState valueOf(int value) {
            switch (value) {
                case 0:
                    return RUNNING;
                case 2:
                    return PAUSE;
                case 3:
                    return DELETED;
                case 4:
                    return REFRESH;
                default:
                    return WAITING;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public enum NetworkType {
        NONE(0),
        MOBILE(1),
        WIFI(2);

        int value;

        NetworkType(int value) {
            this.value = value;
        }

        /**
         * Values 2 and 3 map to WIFI, so WIFI.getValue() round-trips through this
         * method.
         */
        public static NetworkType valueOf(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return MOBILE;
                case 2:
                    return WIFI;
                case 3:
                    return WIFI;
                default:
                    return NONE;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public interface JobListener {

        /**
         * the job state has been changed
         */
        void onStateChanged();
    }
}
