/*
 * Maps numeric error codes to string resources for display. Several codes share a message: 2 and 3
 * give the server-fatal text, and 4 and 5 the client-fatal text. Any unlisted code, such as 6 or
 * 500, falls through to the unknown-error string.
 */
package unnamed;

import com.suku.book.R;

public class ErrorMessages
{    
    public static int getStringRes(int errCode)
    {
        switch ( errCode ) {
            case 0 : return R.string.err_no_ok;
            case 1 : return R.string.err_no_net_err;
            case 2 : return R.string.err_no_server_fatal;
            case 3 : return R.string.err_no_server_fatal;
            case 4 : return R.string.err_no_client_fatal;
            case 5 : return R.string.err_no_client_fatal;
            case 8 : return R.string.err_no_cancel;
            case 100 : return R.string.err_no_already_run;
            case 201 : return R.string.err_no_connect_timeout;
            case 202 : return R.string.err_no_read_timeout;
            case 203 : return R.string.err_no_offline_mode;
            case 204 : return R.string.err_no_net_invalid;
            case 205 : return R.string.err_no_read_fail;
            case 301 : return R.string.err_no_filter;
            case 302 : return R.string.err_no_empty_url;
            case 303 : return R.string.err_no_server_err_get_chapterlist_err;
            case 304 : return R.string.err_no_old_cache_invalid;
            case 400 : return R.string.err_no_trans_not_support;
            case 401 : return R.string.err_no_trans_fail;
            default : return R.string.err_no_unkown;
        }
    }

}
