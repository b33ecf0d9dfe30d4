/*
 * Holds a user's public profile fields and derives display text from them. It chooses the display
 * name, gives the sex label, and computes a level and title from experience points clamped to
 * 0..10,000,000.
 */
package unnamed;

import com.zalratec.ReaderApplication;
import com.suku.book.R;

public class UserProfile {
	protected String[] titleNames;
	protected int exp = 0;
	protected String headImg = null;
	protected String email = null;
	protected String nickName = "";
	protected String phone = null;
	protected int sex = 0;
	protected String userName = "";
	
	public String getDisplayName() {
		if(StringUtils.isBlank(nickName))
			return userName;
		else
			return nickName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	public String getHeadImg() {
		return headImg;
	}
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	/**
	 * Codes 1 and 2 get their own labels. 0 and any other value use the secret label, matching
	 * getSexValue, which maps out-of-range codes to 0.
	 */
	public String getSexText(){
		switch(sex){
			case 0 :
				return ReaderApplication.getAppContext().getString(R.string.sex_secret);
			case 1 :
				return ReaderApplication.getAppContext().getString(R.string.sex_male);
			case 2 :
				return ReaderApplication.getAppContext().getString(R.string.sex_female);
			default :
				return ReaderApplication.getAppContext().getString(R.string.sex_secret);
		}
	}
	public int getSexValue(){
		if(sex>=0 && sex<3)
			return sex;
		return 0;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getPhone() {
		return phone;
	}
	public void setExp(int exp) {
		this.exp = clampExp(exp);
	}
	public int getExp(){
		return clampExp(exp);
	}
	/**
	 * The level is floor(sqrt((4*exp+1125)/500) - 0.5). Exp 0 gives sqrt(2.25) - 0.5 = 1, and exp
	 * 500 gives sqrt(6.25) - 0.5 = 2.
	 */
	public int getLevel(){
		return (int) (Math.sqrt((exp*4+1125) / 500.0F) - 0.5);
	}
	
	/**
	 * Inverts the level formula: the first exp that reaches level n is (n*n+n-2)*125, so at level
	 * 1 this returns 500.
	 */
	public int getExpForNextLevel(){
		int nextLevel = getLevel()+1;
		return (nextLevel*nextLevel+nextLevel-2)*125;
	}
	
	/**
	 * Loads the title array once. The index is level-1, so level 1 maps to the first title and any
	 * level past the end of the array maps to the last one.
	 */
	public String getTitle(){
		if(titleNames == null)
			titleNames = ReaderApplication.getAppContext().getResources().getStringArray(R.array.title_name);
		int level = getLevel()-1;
		if(level>=titleNames.length)
			return titleNames[titleNames.length-1];
		return titleNames[level];
	}
	
	/**
	 * Keeps exp within 0..10,000,000, so 4*exp in getLevel stays far below the int limit.
	 */
	protected int clampExp(int exp){
		if(exp<0)
			return 0;
		if(exp>10000000)
			return 10000000;
		return exp;
	}
}
