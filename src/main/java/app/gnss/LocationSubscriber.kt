package app.gnss

/** A screen that LocationManager2.dispatchToUi redraws with the satellites of each fix. */
interface LocationSubscriber
