/*
 * Holds the listing details of one store product, which are filled in through Builder and read
 * through getters. The price is kept in micros and converted to units only in getPriceString. Two
 * products count as the same when their skus match.
 */
package net.renroria.billing;

public class Product {

    private String currency;
    private String sku;
    private String priceWithCurrency;
    private String title;
    private String description;
    /**
     * Holds whole micros from the builder, stored as a double so the division in getPriceString is
     * floating point.
     */
    private double priceAmountMicros;

    private Product() {}

    public String getCurrency() {
        return currency;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceWithCurrency() {
        return priceWithCurrency;
    }

    public String getTitle() {
            return title;
        }

    public String getDescription() {
        return description;
    }

    public String getPriceString() {
        // Divides by one million, so 990000 micros gives "0.99". String.valueOf keeps a trailing
        // ".0", so 2000000 micros gives "2.0".
        return String.valueOf(priceAmountMicros / 1E6);
    }

    /**
     * Products are equal when their skus are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Product)) return false;

        Product product = (Product) o;

        // Title, price and currency are ignored. The sku must be set, or equals and hashCode throw
        // NullPointerException.
        return sku.equals(product.sku);
    }

    @Override
    public int hashCode() {
        return sku.hashCode();
    }

    public static class Builder {
        /**
         * build returns this same object, not a copy, so setters called after build still change
         * the built product.
         */
        private Product product;

        public Builder() {
            product = new Product();
        }

        public Builder currency(String currency) {
            product.currency = currency;
            return this;
        }

        public Builder sku(String sku) {
            product.sku = sku;
            return this;
        }

        public Builder priceWithCurrency(String priceWithCurrency) {
            product.priceWithCurrency = priceWithCurrency;
            return this;
        }

        public Builder title(String title) {
            product.title = title;
            return this;
        }

        public Builder description(String description) {
            product.description = description;
            return this;
        }

        public Builder priceAmountMicros(long priceAmountMicros) {
            product.priceAmountMicros = priceAmountMicros;
            return this;
        }

        public Product build() {
            return product;
        }
    }

}
