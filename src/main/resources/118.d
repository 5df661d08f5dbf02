The hermit's hoard. He will not miss a few coins.

The gem lies on the ledge; mind the spider over the floor.
