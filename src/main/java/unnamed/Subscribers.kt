/*
 * A marker type for subscribers, and a task pairing an index with any target.
 */
package unnamed

interface Subscriber

class IndexedTask(val index: Int, val target: Any?)
