/*
 * Parses a recommendation response into a list of RecommendedBook entries, which callers read by
 * index or as a whole list. parse checks errno, then the data object and its err_code, then the
 * recc array, and builds one entry from each item.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendParser {

	private ArrayList<RecommendedBook> recommendedBooks = null;
	
	/**
	 * Returns true only when errno reads "0", data exists with an err_code of 0 or none, recc
	 * holds at least one item, and at least one entry is kept. A false return before the loop
	 * leaves the list from an earlier parse in place. A JSONException inside the loop returns
	 * false but keeps the entries added so far.
	 */
	public boolean parse(String jsonStr){
		try {
			JSONObject json = new JSONObject(jsonStr);
			String status = json.optString("errno");
			if(!status.equals("0"))
				return false;
			JSONObject data = json.optJSONObject("data");
			if(data==null || 
			   data.optInt("err_code", 0) != 0)
				return false;
			JSONArray booklist = data.optJSONArray("recc");
			if(booklist == null || booklist.length()==0)
				return false;
			
			recommendedBooks = new ArrayList<RecommendedBook>(booklist.length());
			for(int i=0; i<booklist.length(); i++) {
				JSONObject item = booklist.getJSONObject(i);
				RecommendedBook book = new RecommendedBook();
				book.name = item.optString("name");
				book.id = item.optString("bid");
				book.classify = item.optString("classify");
				book.cover = item.optString("cover");
				book.description = item.optString("desc");
				// -1 stands for a missing status.
				book.status = item.optInt("status", -1);
				
				if(book.isValid())
					recommendedBooks.add(book);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return (recommendedBooks!=null && recommendedBooks.size()>0);
	}
	
	/**
	 * Until parse builds a list the field is null: size reports 0, getBooks returns null, and
	 * getBook throws NullPointerException.
	 */
	public int size(){
		return (recommendedBooks==null)?0:(recommendedBooks.size());
	}
	
	public RecommendedBook getBook(int i){
		return recommendedBooks.get(i);
	}
	
	public List<RecommendedBook> getBooks(){
		return this.recommendedBooks;
	}
	
    public static class RecommendedBook {
        protected String name = null;
        protected String id = null;
        protected String author = null;
        protected String description = null;
        protected String cover = null;
        protected String classify = null;
        protected int status = -1;

        public RecommendedBook() {
        	
        }
        /**
         * Copies the shared fields from a detail record. This is the only place author is set,
         * since parse does not read it.
         */
        public RecommendedBook(BookDetail bookDetail){
            name = bookDetail.name;
            id = bookDetail.id;
            author = bookDetail.author;
            description = bookDetail.description;
            cover = bookDetail.cover;
            classify = bookDetail.classify;
            status = bookDetail.status;
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public String getCover() {
            return cover;
        }

        public boolean isValid(){
        	return name!=null && id!=null;
        }
    }
}
