/*
 * Parses two kinds of JSON response into reusable in-memory lists: book search results and nearby
 * users. Each parse clears its list first, fills it from the response array, and reports success
 * as a boolean.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParsers {

	public static class SearchResultList {
		ArrayList<BookModels.BookInfo> books = new ArrayList<BookModels.BookInfo>();
		public int size(){
			return books.size();
		}
		public BookModels.BookInfo getBook(int i){
			return books.get(i);
		}
		/**
		 * Returns true when errno is "0", even if no book is kept. An item is kept only when
		 * BookInfo.mergeFrom reports true. A JSONException clears the list and returns false. A
		 * non-zero errno also returns false, with the list already empty.
		 */
		public boolean parse(String jsonStr) {
			try {
				books.clear();
				JSONObject all = new JSONObject(jsonStr);
				if(!all.getString("errno").equals("0"))
					return false;
				JSONArray bookList = all.getJSONArray("data");
				int size = bookList.length();
				for(int i=0; i<size; i++){
					JSONObject book = bookList.getJSONObject(i);
					BookModels.BookInfo bookInfo = new BookModels.BookInfo();
					if(bookInfo.mergeFrom(book))
						books.add(bookInfo);
				}
				return true;
			} 
			catch (JSONException e) {
				e.printStackTrace();
				books.clear();
				return false;
			}
		}
	}
	
	public static class NearbyUserList {
		public static class NearbyUser extends UserProfile{
			protected int bookNum = 0;
			protected ArrayList<String> books = new ArrayList<String>();
			protected int distance = 0;
			protected String uid = null;
			
			/**
			 * Below 1000 the distance falls into the labels "100m", "300m", "500m" or "1km",
			 * taking the first bound it is under. From 1000 up it is divided by 1000 with
			 * truncation and capped at 99, so 2500 gives "2km" and 150000 gives "99km".
			 */
			public String getDistanceText(){
				if(distance<100)
					return "100m";
				else if(distance<300)
					return "300m";
				else if(distance<500)
					return "500m";
				else if(distance<1000)
					return "1km";
				else {
					int km = distance/1000;
					if(km>99)
						km = 99;
					return String.valueOf(km)+"km";
				}
			}
			
			public ArrayList<String> getBooks() {
				return books;
			}
			public String getUid() {
				return uid;
			}
			public int getBookNum(){
				return bookNum;
			}
		}
		
		private ArrayList<NearbyUser> users = null;
		public NearbyUserList(){
			users = new ArrayList<NearbyUser>();
		}
		
		public void clear(){
			users.clear();
		}
		
		/**
		 * Users without a uid are skipped. Missing name, head, exp, sex and booknum fall back to
		 * the defaults given here, and empty book ids are dropped. Returns true when error_code is
		 * "0". A JSONException returns false but keeps the users parsed so far.
		 */
		public boolean parse(String jsonStr){
			try {
				// 清空列表
				users.clear();
				
				JSONObject all = new JSONObject(jsonStr);
				String errorCode = all.getString("error_code");
				if(errorCode.equals("0")==false)
					return false;
				
				JSONArray userList = all.getJSONArray("result");
				int size = userList.length();
				for(int i=0; i<size; i++){
					JSONObject user = userList.getJSONObject(i);
					String uid = user.optString("uid", null);
					if(uid == null)
						continue;
					
					NearbyUser nearbyUser = new NearbyUser();
					nearbyUser.uid = uid;
					nearbyUser.distance = user.optInt("distance", 0);
					
					nearbyUser.setUserName(user.optString("name","匿名书友"));
					nearbyUser.setHeadImg(user.optString("head", null));
					nearbyUser.setExp(user.optInt("exp", 0));
					nearbyUser.setSex(user.optInt("sex", 0));
					nearbyUser.bookNum = user.optInt("booknum", 0);
					
					JSONArray bookList = user.optJSONArray("books");
					if(bookList!=null){
						for(int j=0; j<bookList.length(); j++){
							String bookId = bookList.optString(j);
							if(bookId.length()>0)
								nearbyUser.books.add(bookId);
						}
					}
					users.add(nearbyUser);
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		public int size() {
			return users.size();
		}
		
		public NearbyUser getUser(int idx){
			return users.get(idx);
		}
	}
}
