/*
 * Reward data for a video ad: a fixed ad name, with type and amount defaulting to "Coins" and 1.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

public class GNSVideoRewardData {

	public final String adName;
	public String type;
	public double amount;

	public GNSVideoRewardData(String name) {
		this.adName = name;
		this.type = "Coins";
		this.amount = 1;
	}

}
