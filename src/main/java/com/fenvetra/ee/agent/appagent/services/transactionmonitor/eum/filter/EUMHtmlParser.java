package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.filter;

public class EUMHtmlParser {
    public static class MyCharBuffer {
        private char[] chars;
        private int length;

        public MyCharBuffer(int capacity) {
            this.chars = new char[capacity];
        }

        public void append(char[] source, int offset, int count) {
            if (this.length + count > this.chars.length) {
                char[] grown = new char[Math.max(this.chars.length * 2, this.length + count)];
                System.arraycopy(this.chars, 0, grown, 0, this.length);
                this.chars = grown;
            }
            System.arraycopy(source, offset, this.chars, this.length, count);
            this.length += count;
        }

        public void append(String text) {
            append(text.toCharArray(), 0, text.length());
        }

        public char[] chars() {
            return this.chars;
        }

        public int length() {
            return this.length;
        }
    }
}
