// Stand-in for Google Play Billing (the Play Store app is not here): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> list) {
        products = list;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> mList;

        public Builder setProductList(List<Product> list) {
            mList = list;
            return this;
        }

        /**
         * One query takes one product type, as Play's client asks.
         */
        public QueryProductDetailsParams build() {
            for (Product product : mList) {
                if (!product.productType.equals(mList.get(0).productType)) {
                    throw new IllegalArgumentException("All products should be of the same product type.");
                }
            }
            return new QueryProductDetailsParams(mList);
        }
    }

    public static class Product {
        final String productId;
        final String productType;

        private Product(String id, String type) {
            productId = id;
            productType = type;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String mId;
            private String mType;

            public Builder setProductId(String id) {
                mId = id;
                return this;
            }

            public Builder setProductType(String type) {
                mType = type;
                return this;
            }

            /**
             * A missing id or type still builds in this stub, unlike Play's product builder, which
             * throws IllegalArgumentException.
             */
            public Product build() {
                return new Product(mId, mType);
            }
        }
    }
}
