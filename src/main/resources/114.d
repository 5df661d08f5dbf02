The fox's den. The fox keeps its hoard behind a gate.

Press down at the lever to open the gate, and help yourself.
