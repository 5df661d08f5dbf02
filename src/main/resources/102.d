Foxwood. Three doors stand among the trees, each opening into a hollow full of treasure.

Jump onto the high ground and bump the shield block there. With shield, hold fire to charge a shot and let go to fire it.
