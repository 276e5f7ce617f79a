package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLayout2 {
    private int[][] lines;
    private int[][] colors;
    public int[] lineWidths;
    public int lineHeight;
    public int maxLineWidth;
    private int lineGap;

    public final int lineCount() {
        if (this.lines == null) {
            return 0;
        }
        return this.lines.length;
    }

    public final int measureHeight(Font2 font) {
        int count = this.lineCount();
        return count * font.height + Math.max(0, count - 1) * this.lineGap;
    }

    public final void layout(TextLayout text, int width, int lineGap, Font2 font) {
        this.layoutLines(text, width, -1, ' ', lineGap, font, null, 0);
    }

    public final void layout(TextLayout text, int width, int maxLines, char ellipsis, int lineGap, Font2 font) {
        this.layoutLines(text, width, maxLines, ellipsis, lineGap, font, null, 0);
    }

    public final void layout(TextLayout text, int width, int lineGap, Font2 font, int[][] wrapZones, int wrapOffset) {
        this.layoutLines(text, width, -1, ' ', lineGap, font, wrapZones, wrapOffset);
    }

    private void layoutLines(TextLayout text, int width, int maxLines, char ellipsis, int lineGap, Font2 font, int[][] wrapZones, int wrapOffset) {
        this.maxLineWidth = 0;
        this.lineGap = lineGap;
        if (text.elementIds.length <= 0) {
            this.lines = new int[0][0];
            this.colors = new int[0][0];
            this.lineWidths = new int[0];
            this.lineHeight = 0;
            return;
        }
        this.lines = null;
        this.lineWidths = null;
        this.colors = null;
        Vector lineStarts = new Vector();
        Vector lineEnds = new Vector();
        int lineStart = 0;
        int currentLineWidth = 0;
        int currentWordWidth = 0;
        int wordStartOffset = 0;
        int lastWordBoundary = 0;
        boolean atWordStart = false;
        boolean truncated = false;
        int currentY = wrapOffset;
        int[] charIds = text.elementIds;
        int[] wrapZone = TextLayout2.findSegment(wrapZones, currentY);
        int maxWidth = width - wrapZone[2];
        int charCount = text.size();
        int i = 0;
        while (i < charCount) {
            if (charIds[i] == 0) {
                lastWordBoundary = i;
                wordStartOffset = 0;
                if (charIds[i] == 0) {
                    wordStartOffset = -1;
                }
                currentWordWidth = 0;
                atWordStart = true;
            }

            // a wrap zone leaving less than ten characters of room gets an empty line
            if (maxWidth != width && maxWidth / font.charWidth < 10) {
                wrapZone[4] = 1;
                lineStarts.addElement(new Integer(lineStart));
                lineEnds.addElement(new Integer(lineStart - 1));
                if (lineStarts.size() == maxLines) {
                    truncated = true;
                    break;
                }
                currentY += font.height + lineGap;
                wrapZone = TextLayout2.findSegment(wrapZones, currentY);
                maxWidth = width - wrapZone[2];
                --i;
            } else {
                // -5 marks a forced line break
                if (charIds[i] == -5) {
                    lineStarts.addElement(new Integer(lineStart));
                    lineEnds.addElement(new Integer(i - 1));
                    if (lineStarts.size() == maxLines) {
                        truncated = true;
                        break;
                    }
                    currentY += font.height + lineGap;
                    wrapZone = TextLayout2.findSegment(wrapZones, currentY);
                    maxWidth = width - wrapZone[2];
                    lineStart = i + 1;
                    currentLineWidth = 0;
                    currentWordWidth = 0;
                    lastWordBoundary = i;
                    wordStartOffset = 0;
                    atWordStart = true;
                    ++i;
                    continue;
                }
                // ids from 900 on are inline sprites of fixed width
                if (charIds[i] >= 900) {
                    currentLineWidth += font.charWidth;
                    currentWordWidth += font.charWidth;
                } else {
                    currentLineWidth += font.glyphs[charIds[i]][1] - font.glyphs[charIds[i]][0] + 1;
                    currentWordWidth += font.glyphs[charIds[i]][1] - font.glyphs[charIds[i]][0] + 1;
                }
                if (currentLineWidth > maxWidth && atWordStart) {
                    lineStarts.addElement(new Integer(lineStart));
                    lineEnds.addElement(new Integer(lastWordBoundary + wordStartOffset));
                    if (lineStarts.size() == maxLines) {
                        truncated = true;
                        break;
                    }
                    currentY += font.height + lineGap;
                    wrapZone = TextLayout2.findSegment(wrapZones, currentY);
                    maxWidth = width - wrapZone[2];
                    lineStart = lastWordBoundary + 1;
                    currentLineWidth = currentWordWidth;
                    atWordStart = false;
                } else if (currentLineWidth > maxWidth) {
                    lineStarts.addElement(new Integer(lineStart));
                    lineEnds.addElement(new Integer(i - 1));
                    if (lineStarts.size() == maxLines) {
                        truncated = true;
                        break;
                    }
                    currentY += font.height + lineGap;
                    wrapZone = TextLayout2.findSegment(wrapZones, currentY);
                    maxWidth = width - wrapZone[2];
                    lineStart = i;
                    currentWordWidth = 0;
                    currentLineWidth = 0;
                    atWordStart = false;
                }
            }
            ++i;
        }
        if (maxLines <= 0 || lineStarts.size() < maxLines) {
            lineStarts.addElement(new Integer(lineStart));
            lineEnds.addElement(new Integer(charIds.length - 1));
        } else if (maxLines > 0) {
            truncated = true;
        }
        this.lines = new int[lineStarts.size()][];
        this.colors = new int[lineStarts.size()][];
        this.lineWidths = new int[lineStarts.size()];
        this.maxLineWidth = 0;
        int totalLines = lineStarts.size();
        i = 0;
        while (i < totalLines) {
            int start = (Integer) lineStarts.elementAt(i);
            int end = (Integer) lineEnds.elementAt(i);
            this.lines[i] = new int[end - start + 1];
            this.colors[i] = new int[end - start + 1];
            int lineWidth = 0;
            int j = start;
            while (j <= end) {
                int charId = charIds[j];
                this.lines[i][j - start] = charId;
                this.colors[i][j - start] = text.colors[j];
                if (truncated && i == totalLines - 1 && j == end && ellipsis != '\u0000') {
                    charId = Font2.charIndex(ellipsis, font);
                    this.lines[i][j - start] = charId;
                    lineWidth += font.glyphs[charId][1] - font.glyphs[charId][0] + 1;
                } else if (charId >= 900) {
                    lineWidth += font.charWidth;
                } else {
                    lineWidth += font.glyphs[charId][1] - font.glyphs[charId][0] + 1;
                }
                ++j;
            }
            this.lineWidths[i] = lineWidth;
            this.maxLineWidth = Math.max(this.maxLineWidth, lineWidth);
            ++i;
        }
        lineStarts.removeAllElements();
        lineEnds.removeAllElements();
        this.lineHeight = font.height + lineGap;
    }

    private static int[] findSegment(int[][] segments, int y) {
        if (segments == null) {
            return new int[]{0, 0, 0, 0};
        }
        int[][] segmentsArray = segments;
        int n = segments.length;
        int n2 = 0;
        while (n2 < n) {
            int[] segment = segmentsArray[n2];
            if (y >= segment[0] && y <= segment[1]) {
                return segment;
            }
            ++n2;
        }
        return new int[]{0, 0, 0, 0};
    }

    public final boolean paint(Graphics g, int left, int top, int width, int height, int scrollPixels, int align, Font2 font) {
        return this.paint(g, left, top, width, height, scrollPixels, align, font, null, 0);
    }

    public final boolean paint(Graphics g, int left, int top, int width, int height, int scrollPixels, int align, Font2 font, int[][] wrapZones, int startY) {
        boolean renderedSprites;
        if (this.lines == null) {
            return false;
        }
        renderedSprites = false;
        try {
            int y = top + scrollPixels;
            int lineCount = this.lineWidths.length;
            int fontHeight = font.height;
            int wrapOffset = startY;
            int[] wrapZone = TextLayout2.findSegment(wrapZones, wrapOffset);
            int line = 0;
            while (line < lineCount) {
                if (y >= top + height) {
                    break;
                }
                if (y + fontHeight >= top) {
                    int x = left;
                    if (align == 0) {
                        x = left + (wrapZone[3] == 0 ? wrapZone[2] : 0) + (width - wrapZone[2]) / 2 - this.lineWidths[line] / 2;
                    } else if (align == 1) {
                        x = left + (wrapZone[3] == 0 ? wrapZone[2] : 0);
                    } else if (align == 2) {
                        x = left + width - this.lineWidths[line] - (wrapZone[3] == 1 ? wrapZone[2] : 0);
                    }
                    int segCount = this.lines[line].length;
                    int seg = 0;
                    while (seg < segCount) {
                        int charId = this.lines[line][seg];
                        int charWidth = charId >= 900 ? font.charWidth : font.glyphs[charId][1] - font.glyphs[charId][0] + 1;
                        if (this.colors[line][seg] > -1) {
                            boolean padLeft = seg == 0 ? true : false;
                            g.setColor(this.colors[line][seg]);
                            g.fillRect(x - (padLeft ? 1 : 0), y, charWidth + 1 + (padLeft ? 1 : 0), fontHeight);
                        } else if (seg <= segCount - 2 && this.colors[line][seg + 1] > -1) {
                            g.setColor(this.colors[line][seg + 1]);
                            g.fillRect(x + charWidth - 1, y, 1, fontHeight);
                        }
                        if (charId >= 900) {
                            renderedSprites = true;
                            font.sprites[charId - 900].draw(g, x, y);
                        } else {
                            g.drawRegion(font.image, font.offsetX + font.glyphs[charId][0], font.offsetY + font.glyphs[charId][2], charWidth, fontHeight, 0, x, y, 0);
                        }
                        x += charWidth;
                        ++seg;
                    }
                }
                y += this.lineHeight;
                ++line;
                wrapZone = TextLayout2.findSegment(wrapZones, wrapOffset += this.lineHeight);
            }
        } catch (Exception e) {
            // drawing stops at the first failure; what was drawn so far is reported
        }
        return renderedSprites;
    }
}
