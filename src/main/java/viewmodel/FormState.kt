package viewmodel

/** Where the consent form stands; the consent activity returns the choices on COMPLETED. */
enum class FormState {
    EDITING,
    COMPLETED,
    CANCELLED
}
