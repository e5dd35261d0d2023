package com.belnoro.chat.enity;

import java.util.ArrayList;
import java.util.List;

/** A folder of photos on the device, as the photo picker lists it. */
public class PhotoDirectory {
    public String id;
    public String name;
    public String coverPath;
    public List<String> photoPaths = new ArrayList<>();
}
