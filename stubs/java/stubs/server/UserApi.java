/*
 * Stand-in server for the app's servers (test and start runs only, not part of the app):
 * accounts (api.bookapp.example: login, register, third-party login, bind phone, change
 * password), the member record (protobuf MemberResult.Member), notification counts and nearby
 * readers. Users exist only once the app registers them; logins check the password.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import stubs.server.DataSet.Book;
import stubs.server.DataSet.ShelfEntry;
import stubs.server.DataSet.User;
import stubs.server.StubServer.Req;
import stubs.server.StubServer.Resp;
import unnamed.MemberResult;

import static stubs.server.StubServer.obj;

public final class UserApi {

    private final DataSet data;
    /** Where readers last said they were (nearby.php), by device/user id: {x, y}. */
    private final Map<String, int[]> positions = new ConcurrentHashMap<String, int[]>();
    /** The user last logged in on each device. */
    private final Map<String, User> deviceUsers = new ConcurrentHashMap<String, User>();

    UserApi(DataSet data) {
        this.data = data;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static JSONObject account(User u) {
        return obj("id", u.id, "name", u.username, "nickname", u.nickname, "mobile", u.mobile,
                "email", u.email, "avatar", u.avatar, "q", u.q, "t", u.t);
    }

    private static Resp fail(String info) {
        return Resp.json(obj("status", 0, "info", info));
    }

    private static Resp ok(User u) {
        return Resp.json(obj("status", 1, "info", "ok", "data", account(u)));
    }

    /** /app/user/<action> on api.bookapp.example. */
    Resp account(Req r, String action) {
        switch (action) {
            case "login": {
                String username = r.p("username").trim();
                User u = data.usersByName.get(username);
                if (username.isEmpty() || u == null) {
                    return fail("用户不存在");
                }
                if (!u.passwordHash.equalsIgnoreCase(r.p("password").trim())) {
                    return fail("密码错误");
                }
                deviceUsers.put(r.p("device_id"), u);
                return ok(u);
            }
            case "register": {
                String username = r.p("username").trim();
                String password = r.p("password").trim();
                if (username.isEmpty() || password.isEmpty()) {
                    return fail("用户名和密码不能为空");
                }
                if (data.usersByName.containsKey(username)) {
                    return fail("用户名已被注册");
                }
                User u = data.newUser(username, password, r.p("name").trim());
                deviceUsers.put(r.p("device_id"), u);
                return ok(u);
            }
            case "thridlogin":
            case "thirdlogin": {
                String platform = r.p("platform").trim();
                String snsId = r.p("sns_id").trim();
                if (platform.isEmpty() || snsId.isEmpty()) {
                    return fail("第三方登录失败");
                }
                String username = platform + "_" + snsId;
                User u = data.usersByName.get(username);
                if (u == null) {
                    u = data.newUser(username, "", r.p("sns_loginname").trim());
                    u.platform = platform;
                }
                if (!r.p("sns_avatar").isEmpty()) {
                    u.avatar = r.p("sns_avatar");
                }
                deviceUsers.put(r.p("device_id"), u);
                return ok(u);
            }
            case "bindmobile":
                return bindMobile(r);
            case "modifypwd":
                return modifyPassword(r);
            default:
                return fail("未知操作");
        }
    }

    /** The user whose live token is t (or q), or null. */
    private User session(Req r) {
        User u = data.userByToken(r.p("t").trim());
        return u != null ? u : data.userByToken(r.p("q").trim());
    }

    private static String form(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + NovelApi.esc(title) + "</title></head><body>\n<h1>" + NovelApi.esc(title) + "</h1>\n"
                + body + "\n</body></html>\n";
    }

    private static String hidden(Req r) {
        return "<input type=\"hidden\" name=\"q\" value=\"" + NovelApi.esc(r.p("q")) + "\">"
                + "<input type=\"hidden\" name=\"t\" value=\"" + NovelApi.esc(r.p("t")) + "\">"
                + "<input type=\"hidden\" name=\"username\" value=\"" + NovelApi.esc(r.p("username")) + "\">";
    }

    /** Bind phone page: a form; with mobile= it binds the number and says so. */
    private Resp bindMobile(Req r) {
        User u = session(r);
        if (u == null) {
            return Resp.html(form("绑定手机", "<p id=\"result\" data-errno=\"1\">登录已过期，请重新登录</p>"));
        }
        String mobile = r.p("mobile").trim();
        if (mobile.isEmpty()) {
            return Resp.html(form("绑定手机", "<form method=\"get\">" + hidden(r)
                    + "<p>当前号码：" + NovelApi.esc(u.mobile.isEmpty() ? "未绑定" : u.mobile) + "</p>"
                    + "<input name=\"mobile\" type=\"tel\" placeholder=\"手机号\"><button type=\"submit\">绑定</button></form>"));
        }
        if (!mobile.matches("1\\d{10}")) {
            return Resp.html(form("绑定手机", "<p id=\"result\" data-errno=\"2\">手机号格式不正确</p>"));
        }
        u.mobile = mobile;
        return Resp.html(form("绑定手机", "<p id=\"result\" data-errno=\"0\">已绑定 " + NovelApi.esc(mobile) + "</p>"));
    }

    /** Change password page: old and new password (plain, or already hashed as 32 hex chars). */
    private Resp modifyPassword(Req r) {
        User u = session(r);
        if (u == null) {
            return Resp.html(form("修改密码", "<p id=\"result\" data-errno=\"1\">登录已过期，请重新登录</p>"));
        }
        String oldPwd = r.p("oldpwd").trim();
        String newPwd = r.p("newpwd").trim();
        if (newPwd.isEmpty()) {
            return Resp.html(form("修改密码", "<form method=\"get\">" + hidden(r)
                    + "<input name=\"oldpwd\" type=\"password\" placeholder=\"原密码\">"
                    + "<input name=\"newpwd\" type=\"password\" placeholder=\"新密码\"><button type=\"submit\">确定</button></form>"));
        }
        if (!u.passwordHash.isEmpty() && !u.passwordHash.equalsIgnoreCase(hashed(oldPwd))) {
            return Resp.html(form("修改密码", "<p id=\"result\" data-errno=\"2\">原密码错误</p>"));
        }
        u.passwordHash = hashed(newPwd);
        data.issueToken(u);
        return Resp.html(form("修改密码", "<p id=\"result\" data-errno=\"0\" data-q=\"" + NovelApi.esc(u.q)
                + "\" data-t=\"" + NovelApi.esc(u.t) + "\">密码已修改</p>"));
    }

    /** The app sends MD5 hex of the password; a plain one from a web form is hashed the same way. */
    private static String hashed(String pwd) {
        return pwd.matches("[0-9a-fA-F]{32}") ? pwd.toLowerCase() : DataSet.md5(pwd);
    }

    // ------------------------------------------------------------------ member (protobuf)

    private static MemberResult.Member member(User u) {
        return MemberResult.Member.newBuilder().setRescode(0).setQ(u.q).setT(u.t).setExp(u.exp)
                .setLastModifyTime(u.lastModifyTime).setSex(u.sex).setTaskInfo(u.taskInfo).build();
    }

    /**
     * USER_INFO_URL (appGetMemberInfo), MODIFY_SEX_URL, MODIFY_USERINFO_URL, MODIFY_EXP_URL:
     * rescode 1 when q/t are not a live session. appGetMemberInfo takes the app's exp and tasks
     * when the app's modify time is newer than the server's, then answers the server's record.
     */
    Resp member(Req r) {
        User u = session(r);
        if (u == null) {
            return Resp.protobuf(MemberResult.Member.newBuilder().setRescode(1).build().toByteArray());
        }
        String a = r.p("a");
        synchronized (u) {
            switch (a) {
                case "appGetMemberInfo": {
                    int time = r.i("modify_exp_time", 0);
                    if (time > u.lastModifyTime) {
                        u.exp = r.i("exp", u.exp);
                        u.lastModifyTime = time;
                        if (!r.p("task_info").isEmpty()) {
                            u.taskInfo = r.p("task_info");
                        }
                    }
                    break;
                }
                case "appModifySex": {
                    int sex = r.i("sex", -1);
                    if (sex < 0 || sex > 2) {
                        return Resp.protobuf(MemberResult.Member.newBuilder().setRescode(2).build().toByteArray());
                    }
                    u.sex = sex;
                    break;
                }
                case "appModifyExp": {
                    u.exp = r.i("exp", u.exp);
                    u.lastModifyTime = r.i("modify_exp_time", now());
                    break;
                }
                case "appModifyUser": {
                    String key = r.p("key");
                    String val = r.p("val");
                    switch (key) {
                        case "name":
                            if (val.trim().isEmpty()) {
                                return Resp.protobuf(MemberResult.Member.newBuilder().setRescode(2).build().toByteArray());
                            }
                            u.nickname = val.trim();
                            break;
                        case "mobile":
                            u.mobile = val.trim();
                            break;
                        case "email":
                            u.email = val.trim();
                            break;
                        case "sex":
                            try {
                                u.sex = Integer.parseInt(val.trim());
                            } catch (NumberFormatException e) {
                                return Resp.protobuf(MemberResult.Member.newBuilder().setRescode(2).build().toByteArray());
                            }
                            break;
                        default:
                            return Resp.protobuf(MemberResult.Member.newBuilder().setRescode(2).build().toByteArray());
                    }
                    break;
                }
                default:
                    return Resp.protobuf(MemberResult.Member.newBuilder().setRescode(2).build().toByteArray());
            }
            return Resp.protobuf(member(u).toByteArray());
        }
    }

    /**
     * COMMUNITY_NOTIFY_URL: counts since the times the app last looked. Each reader has one
     * message, the welcome sent when they registered; "favorite" counts the books they put on
     * their shelf after postTs.
     */
    Resp notification(Req r) {
        User u = session(r);
        if (u == null) {
            return Resp.json(obj("errno", 1, "msg", "login expired"));
        }
        int postTs = r.i("postTs", 0);
        int msgTs = r.i("msgTs", 0);
        int favorite = 0;
        for (ShelfEntry e : data.shelf("user:" + u.id).values()) {
            if (e.modified > postTs) {
                favorite++;
            }
        }
        int message = u.registered > msgTs ? 1 : 0;
        return Resp.json(obj("errno", 0, "data", obj("time", now(), "favorite", favorite, "mypost", 0,
                "message", message)));
    }

    // ------------------------------------------------------------------ nearby

    private String who(Req r) {
        String uid = r.p("uid").trim();
        return uid.isEmpty() ? "anonymous" : uid;
    }

    /** NEARBYURL, NEARBY_CLEAR_URL, NEARBYBOOKSHELFURL (nearby.php?op=...). */
    Resp nearby(Req r) {
        String op = r.p("op");
        String me = who(r);
        switch (op) {
            case "clear_nearby":
                positions.remove(me);
                return Resp.json(obj("error_code", "0"));
            case "get_books": {
                String other = r.p("otherid").trim();
                List<Object> books = new ArrayList<Object>();
                for (ShelfEntry e : shelfOf(other)) {
                    Book b = data.book(e.bid);
                    if (b != null) {
                        books.add(obj("id", b.bid, "name", b.name, "author", b.author, "status", b.status,
                                "description", b.desc, "desc", b.desc, "cover", NovelApi.cover(b)));
                    }
                }
                return Resp.json(obj("errno", "0", "data", books));
            }
            case "get_nearby":
            default: {
                int x = r.i("localx", 0);
                int y = r.i("localy", 0);
                positions.put(me, new int[]{x, y});
                List<JSONObject> result = new ArrayList<JSONObject>();
                for (Map.Entry<String, int[]> e : positions.entrySet()) {
                    if (e.getKey().equals(me)) {
                        continue;
                    }
                    int[] p = e.getValue();
                    User u = deviceUsers.get(e.getKey());
                    List<Object> titles = new ArrayList<Object>();
                    List<ShelfEntry> shelf = shelfOf(e.getKey());
                    for (ShelfEntry s : shelf) {
                        Book b = data.book(s.bid);
                        if (b != null) {
                            titles.add(b.name);
                        }
                    }
                    result.add(obj("uid", e.getKey(), "distance", (int) Math.hypot(p[0] - x, p[1] - y),
                            "name", u == null ? "匿名书友" : u.nickname, "head", u == null ? "" : u.avatar,
                            "exp", u == null ? 0 : u.exp, "sex", u == null ? 0 : u.sex,
                            "booknum", shelf.size(), "books", titles));
                }
                result.sort((a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
                return Resp.json(obj("error_code", "0", "result", result));
            }
        }
    }

    /** The shelf of a nearby reader id (a device id, or a user's). */
    private List<ShelfEntry> shelfOf(String id) {
        User u = deviceUsers.get(id);
        if (u == null) {
            u = data.userById(id);
        }
        Map<String, ShelfEntry> shelf = u != null ? data.shelf("user:" + u.id) : data.shelf("device:" + id);
        synchronized (shelf) {
            return new ArrayList<ShelfEntry>(shelf.values());
        }
    }
}
