/*
 * Maps each TYPE_ index to a PointRule that holds a label and a point cost, and derives level
 * thresholds by arithmetic.
 */
package com.zalratec.control;

public class CreditLevels {
	public static final int[] LEVEL_EXP = new int[]{0, 0, 0, 20, 50, 80, 100, 150};
	
	/**
	 * 发表
	 */
	public static int TYPE_POST = 0;
	/**
	 * 发布书荒求助
	 */
	public static int TYPE_CONVERT = 1;
	/**
	 * 自动转码
	 */
	public static int TYPE_HELP = 2;
	/**
	 * 书架容量
	 */
	public static int TYPE_SHELF = 3;
	/**
	 * 类型数量
	 */
	public static int TYPE_COUNT = 4;
	
	public static final PointRule[] RULES = new PointRule[TYPE_COUNT];
	
	static {
		RULES[TYPE_POST] = new PointRule("发帖/回帖", 2);
		RULES[TYPE_CONVERT] = new PointRule("发布书荒求助", 2);
		RULES[TYPE_HELP] = new PointRule("自动转码", 5);
		RULES[TYPE_SHELF] = new PointRule("书架容量", 15);
	}
	
	/**
	 * Rejects out-of-range types before RULES is indexed; e.g. type 3 costs 15, so credit 14 fails
	 * and 15 passes.
	 */
	public static boolean canAfford(int type, int credit) {
		return type >= 0 && type < TYPE_COUNT && credit >= RULES[type].cost;
	}
	
	public static class PointRule {
		public String label;
		public int cost;
		
		public PointRule(String label, int cost) {
			this.label = label;
			this.cost = cost;
		}
	}

	/**
	 * Grows linearly through getLevelStep: level 4 gives 150 + 20 = 170.
	 */
	public static int getLevelThreshold(int level) {
		return 150 + getLevelStep(level);
	}
	
	public static int getLevelStep(int level) {
		return 5 * level;
	}
}
