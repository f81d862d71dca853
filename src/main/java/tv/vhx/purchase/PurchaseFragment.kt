package tv.vhx.purchase

/**
 * The purchase screen's launch data. The video screen builds it when its TVOD purchase button is
 * pressed; the TVOD itself is bought through the purchase dialog of its details screen.
 */
class PurchaseFragment private constructor() {

    companion object {

        /**
         * Built through Builder: name and image default to null and overlayColor to 0.
         */
        class Info(val coordinatorName: String?, val backgroundImage: String?, val overlayColor: Int) {

            class Builder {
                private var coordinatorName: String? = null
                private var backgroundImage: String? = null
                private var overlayColor: Int = 0

                fun coordinatorName(name: String?) = apply { coordinatorName = name }

                fun backgroundImage(url: String?) = apply { backgroundImage = url }

                fun overlayColor(color: Int) = apply { overlayColor = color }

                fun build() = Info(coordinatorName, backgroundImage, overlayColor)
            }
        }
    }
}
