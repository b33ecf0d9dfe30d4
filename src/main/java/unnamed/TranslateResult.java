package unnamed;

/**
 * 转码结果
 */
public class TranslateResult {
    /**
     * 成功失败标志
     */
    public boolean success;
    /**
     * 转码结果
     */
    public String text;
}
