The first steps. Walk right to the exit, and collect the coins on the way.

Jump into the block above you for more coins. Beware of the walker.
