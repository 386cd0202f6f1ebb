package sink

// The stream sink, under the name the store's flow code imports.
typealias Sink = flow.Sink
