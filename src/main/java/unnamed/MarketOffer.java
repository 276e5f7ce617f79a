/*
 * Holds one market listing: display title and description, the seller and item ids that
 * MarketScreen sends back in buy and return requests, the price, and its HeroData.
 */
package unnamed;

public final class MarketOffer {

    public String title;
    public String description;
    public int sellerId;
    public int itemId;
    public int price;
    public HeroData details;

    public MarketOffer(String title, String description, int sellerId, int itemId, int price, HeroData details) {
        this.title = title;
        this.description = description;
        this.sellerId = sellerId;
        this.itemId = itemId;
        this.price = price;
        this.details = details;
    }

}
