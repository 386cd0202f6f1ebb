package androidx.fragment.app

// Thrown for a store state that no branch expects.
class e_2 : IllegalStateException()
