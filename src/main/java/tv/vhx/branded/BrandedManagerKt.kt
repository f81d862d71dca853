/*
 * Holds the product URI template and an extension giving a client for the branded product.
 */
@file:JvmName("BrandedManagerKt")

package tv.vhx.branded

import tv.vhx.api.client.VimeoOTTApiClient

internal const val PRODUCT_URI = "https://api.vhx.tv/products/%d"

val VimeoOTTApiClient.brandedProductApiClient: VimeoOTTApiClient.ProductApiClient
    get() = product(BrandedManager.brandedProduct)
