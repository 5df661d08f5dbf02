Gloomfen. The marsh water swallows anyone who falls in. Reed rafts float on the pools, but they sink under you, so keep moving.

A gem glitters above the second pool.
