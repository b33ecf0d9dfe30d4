package unnamed;

/**
 * 过滤器定义
 */
public interface ContentFilter {
    /**
     * 执行过滤
     *
     * @param result 输入待过滤的内容
     * @return 过滤并返回结果
     */
    public TranslateResult process(TranslateResult result);

    /**
     * 过滤器是否可用
     */
    public boolean isEnabled();
}
