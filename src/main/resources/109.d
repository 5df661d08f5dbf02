Ashen Road. A stone raft drifts across the widest lava lake. Step on, and watch the spider above it.

The hermit's door stands before the lake. The last gem lies beyond it.
