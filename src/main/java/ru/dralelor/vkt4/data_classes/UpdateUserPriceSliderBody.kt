package ru.dralelor.vkt4.data_classes

/**
 * PATCH user/settings: the task price range, [min, max] in hundredths (permission types 30 and 31).
 */
data class UpdateUserPriceSliderBody(
    val prices: ArrayList<Int>
)
