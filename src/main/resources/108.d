Frost Ridge. The ice floes over the chasm sink as you stand on them, and a spider waits above.

Further on, break the cracked wall and pull the lever to open the gate at the ridge's end.
